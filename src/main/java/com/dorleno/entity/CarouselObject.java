/*
 * Keeps the image list for one carousel, together with the SharedPreferences file name and the
 * request parameter that go with it. The list is filled in one of three ways: from drawable
 * resources via setDefaultImgIds(Context, int[]), from a JSON array string via
 * setImageObjects(Context, String, boolean), or from a ready list. After a successful parse, that
 * string can be cached in the preferences file named spName under the key "data".
 */
package com.dorleno.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselObject {
    /**
     * Preference 名
     */
    private String spName;

    /**
     * 请求参数
     */
    private String requestParam;

    /**
     * 默认显示的图片ID
     */
    protected int[] defaultImgIds;

    /**
     * 图片信息列表
     */
    protected ArrayList<TopImageObject> imageObjects;

    public CarouselObject(){

    }

    public CarouselObject(String spName, String requestParam, int[] defaultImgIds){
        this.spName = spName;
        this.requestParam = requestParam;
        this.defaultImgIds = defaultImgIds;

        // Only this constructor creates the list; after the no-argument constructor it stays null
        // until a setter creates it.
        imageObjects = new ArrayList<>();
    }

    public int[] getDefaultImgIds() {
        return defaultImgIds;
    }

    public ArrayList<TopImageObject> getImageObjects() {
        return imageObjects;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public String getSpName() {
        return spName;
    }

    /**
     * 数据存到SP文件中
     */
    public void putToPreference(Context context, String jsonString) {
        // Writes only when the stored text is empty or differs, which skips a needless write when
        // the same JSON arrives again, and apply() saves to disk in the background without
        // blocking the caller.
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        String preferenceValue = sharedPreferences.getString("data", "");

        if (preferenceValue.isEmpty() || !preferenceValue.equals(jsonString)) {
            sharedPreferences.edit()
                    .putString("data", jsonString)
                    .apply();
        }
    }

    /**
     * Decodes each resource id to a bitmap and appends it while keeping existing entries, so
     * calling this twice shows the defaults twice. A null array only stores the field.
     */
    public void setDefaultImgIds(Context context, int[] defaultImgIds) {
        this.defaultImgIds = defaultImgIds;

        if (imageObjects == null) {
            imageObjects = new ArrayList<>();
        }

        if (defaultImgIds != null) {
            for (int imgId : defaultImgIds) {
                imageObjects.add(new TopImageObject(BitmapFactory.decodeResource(context.getResources(), imgId),
                        null, null, null));
            }
        }
    }

    /**
     * Stores the ids without touching the list, unlike the Context overload.
     */
    public void setDefaultImgIds(int[] defaultImgIds) {
        this.defaultImgIds = defaultImgIds;
    }

    /**
     * An empty string returns at once and keeps the current list. Each array element is cast to
     * JSONObject before TopImageObject reads it, and caching happens only after the whole array
     * has been parsed.
     */
    public void setImageObjects(Context context, String jsonString, boolean isPut2Preference) {
        if (jsonString.isEmpty()) {
            return;
        }

        TopImageObject topImageObject;
        JSONArray jsonArray;
        JSONObject jsonObject;

        try {
            // Existing entries are dropped before parsing. If parsing fails midway, the entries
            // read so far remain, and the string is not cached.
            if (imageObjects == null) {
                imageObjects = new ArrayList<>();
            } else if (imageObjects.size() > 0) {
                imageObjects.clear();
            }

            jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = (JSONObject) jsonArray.get(i);
                topImageObject = new TopImageObject(jsonObject);
                imageObjects.add(topImageObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (isPut2Preference) {
            putToPreference(context, jsonString);
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the current list is cleared before it is
     * replaced, so a reference obtained earlier from getImageObjects is emptied too.
     */
    public void setImageObjects(ArrayList<TopImageObject> imageObjects) {
        if (imageObjects != null && imageObjects.size() > 0) {
            if (this.imageObjects != null) {
                this.imageObjects.clear();
            }

            this.imageObjects = imageObjects;
        }
    }

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }
}

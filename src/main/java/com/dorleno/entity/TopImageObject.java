package com.dorleno.entity;

import android.graphics.Bitmap;

import com.dorleno.utils.JsonUtils;

import org.json.JSONObject;

/**
 * One carousel banner: url is the image path relative to the file server, link the page a tap
 * opens and title that page's title. A value that is absent stays null.
 */
public class TopImageObject {

    private Bitmap bitmap;
    private String url;
    private String link;
    private String title;

    public TopImageObject(Bitmap bitmap, String url, String link, String title) {
        this.bitmap = bitmap;
        this.url = url;
        this.link = link;
        this.title = title;
    }

    /**
     * Reads the keys "url", "link" and "title" of one banner; a missing key or JSON null gives null.
     */
    public TopImageObject(JSONObject data) {
        this(null, text(data, "url"), text(data, "link"), text(data, "title"));
    }

    private static String text(JSONObject data, String key) {
        return data.isNull(key) ? null : JsonUtils.getString(data, key, null);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}

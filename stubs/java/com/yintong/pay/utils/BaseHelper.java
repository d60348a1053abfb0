// Stand-in for the payment SDK's helper (not the real SDK): JSON in and out, and a plain dialog.
package com.yintong.pay.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {
    public static String toJSONString(Object object) {
        return new Gson().toJson(object);
    }

    /** An empty object when the string is no JSON object. */
    public static JSONObject string2JSON(String string) {
        try {
            return new JSONObject(string);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    public static void showDialog(Context context, String title, String message, int iconResId) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconResId)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}

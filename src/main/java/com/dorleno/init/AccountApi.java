/*
 * Wraps two account endpoints: fetching account info, handled by UserAccountCallback, and posting
 * a file whose type number is carried in the URL path.
 */
package com.dorleno.init;

import android.content.Context;

import com.dorleno.api.HttpRequest;
import com.dorleno.callbacks.ProgressCallback;
import com.dorleno.callbacks.UserAccountCallback;

import org.json.JSONObject;

public class AccountApi {
    public void fetchAccountInfo(Context application) {
        HttpRequest.create().setUrl("/account/semi-info/").execute(JSONObject.class, new UserAccountCallback());
    }

    public void uploadFile(Context application, final String filePath, final int fileType) {
        // Read and connect timeouts are set to 30000 ms; fileType 2 posts to "/account/upload/2",
        // and the same value is handed to ProgressCallback.
        HttpRequest.create()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .setMethod("POST")
                .setFilePath(filePath)
                .setUrl("/account/upload/" + Integer.toString(fileType))
                .execute(JSONObject.class, new ProgressCallback(fileType));
    }
}

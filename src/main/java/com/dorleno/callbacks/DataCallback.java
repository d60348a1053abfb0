/*
 * Posts the "data" array of a successful response, as JSON text, in a MessageEvent; a timeout
 * posts a LogoutEvent, and invalid requests are handled with an empty body.
 */
package com.dorleno.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.LogoutEvent;
import com.dorleno.event.MessageEvent;

public class DataCallback extends ApiCallback {
    @Override
    public void showTimeoutError() {
        super.showTimeoutError();
        de.greenrobot.event.EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onResponse(ApiResponse response) {
        JSONObject data  = (JSONObject) response.getData();
        try {
            boolean isErrors = data.has("errors");
            // An "errors" value of at most one character, such as "", counts as no error and falls
            // through to the success check.
            if(isErrors && data.getString("errors").length() > 1) {

            } else if(data.getBoolean("success")) {
                // Reached only when "success" is true; a missing "success" or "data" key throws
                // JSONException, which is printed, and nothing is posted.
                String messages = data.getJSONArray("data").toString();
                de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(messages, true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInvalidRequest(ApiResponse response){

    }

}

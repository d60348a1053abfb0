/*
 * Turns a pay-password check into a ResultEvent whose second argument is always false. A failure
 * carries the ErrorResponseObject parsed from "errors" when present, and a timeout also posts a
 * LogoutEvent.
 */
package com.dorleno.callbacks;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.LogoutEvent;
import com.dorleno.event.ResultEvent;
import com.dorleno.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPasswordCallback extends ApiCallback {

    @Override
    public void showTimeoutError() {
        super.showTimeoutError();
        de.greenrobot.event.EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onResponse(ApiResponse response) {
        JSONObject data = (JSONObject) response.getData();
        Gson gson = new Gson();
        // Without a "success" key the response is treated as a failure.
        boolean success = JsonUtils.getBoolean(data, "success", false);
        ErrorResponseObject errorResponseObject = null;
        if(!success) {
            try {
                boolean isErrors = data.has("errors");
                // An "errors" value of at most one character, for example "", counts as no error
                // and keeps the object null.
                if(!isErrors || data.getString("errors").length() <= 1) {

                } else {
                    errorResponseObject = gson.fromJson(data.getString("errors"), ErrorResponseObject.class);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                // "errors" that is not an object leaves errorResponseObject null, as no errors do.
                e.printStackTrace();
            }

            de.greenrobot.event.EventBus.getDefault().post(new ResultEvent(false, false, errorResponseObject));
        } else {
            // errorResponseObject is still null here, since it is only assigned on the failure
            // branch.
            de.greenrobot.event.EventBus.getDefault().post(new ResultEvent(true, false, errorResponseObject));
        }
    }
}

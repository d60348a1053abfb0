/*
 * Turns a login response into a ResultEvent: on success it carries the "token" value, and on
 * failure it carries an ErrorResponseObject parsed from "errors" when there is one. A timeout also
 * posts a LogoutEvent.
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

public class LoginCallback extends ApiCallback {
    @Override
    public void showTimeoutError() {
        super.showTimeoutError();
        de.greenrobot.event.EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onResponse(ApiResponse response) {
        JSONObject data = (JSONObject) response.getData();
        Gson gson = new Gson();
        // A missing "success" key counts as failure through the false fallback.
        boolean success = JsonUtils.getBoolean(data, "success", false);
        if(!success) {
            ErrorResponseObject errorResponseObject = null;
            try {
                boolean isErrors = data.has("errors");
                // An "errors" value of at most one character, such as "" or "0", is treated as
                // absent and leaves the error object null.
                if(!isErrors || data.getString("errors").length() <= 1){

                } else {
                    errorResponseObject = gson.fromJson(data.getString("errors"), ErrorResponseObject.class);
                    if(errorResponseObject != null && data.has("pwd_left_times")) {
                        // The remaining password attempts are attached only when the response has
                        // "pwd_left_times" and "errors" was not the JSON null.
                        errorResponseObject.setPwdLeftTimes(data.getInt("pwd_left_times"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                // "errors" that is not an object leaves errorResponseObject null, as no errors do.
                e.printStackTrace();
            }

            // Failure posts exactly one event, with a null error object whenever parsing was
            // skipped or threw.
            de.greenrobot.event.EventBus.getDefault().post(new ResultEvent(false, false, errorResponseObject));
        } else {
            // The token is read with a null fallback, so a success response without one still
            // posts success with a null token.
            de.greenrobot.event.EventBus.getDefault().post(new ResultEvent(true, JsonUtils.getString(data, "token", null)));
        }
    }
}

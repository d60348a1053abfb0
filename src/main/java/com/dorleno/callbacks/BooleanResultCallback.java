/*
 * Reduces a response to its "success" flag, read with false as the fallback, and posts it as a
 * SuccessEvent; a timeout also posts a LogoutEvent after the base handling.
 */
package com.dorleno.callbacks;

import org.json.JSONObject;

import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.LogoutEvent;
import com.dorleno.event.SuccessEvent;
import com.dorleno.utils.JsonUtils;

public class BooleanResultCallback extends ApiCallback {
    @Override
    public void showTimeoutError() {
        super.showTimeoutError();
        // LoadingBaseFragment subscribers dismiss their loading dialog when this event arrives.
        de.greenrobot.event.EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onResponse(ApiResponse response) {
        JSONObject jsonObject = (JSONObject) response.getData();
        boolean success = JsonUtils.getBoolean(jsonObject,"success", false);
        if(!success) {
            de.greenrobot.event.EventBus.getDefault().post(new SuccessEvent(false));
        } else {
            de.greenrobot.event.EventBus.getDefault().post(new SuccessEvent(true));
        }
    }
}

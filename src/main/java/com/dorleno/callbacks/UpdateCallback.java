/*
 * Maps the whole response onto an UpdateObject and posts it as an UpdateEvent. Malformed JSON is
 * printed and posts nothing, and a timeout also posts a LogoutEvent.
 */
package com.dorleno.callbacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dorleno.entity.UpdateObject;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.LogoutEvent;
import com.dorleno.event.UpdateEvent;

import org.json.JSONObject;

public class UpdateCallback extends ApiCallback {
    @Override
    public void showTimeoutError() {
        super.showTimeoutError();
        // Posted after the base timeout handling, so LoadingBaseFragment subscribers dismiss their
        // loading dialog.
        de.greenrobot.event.EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onResponse(ApiResponse response) {
        Gson gson = new GsonBuilder().create();
        JSONObject json = (JSONObject) response.getData();
        try {
            UpdateObject updateObject = gson.fromJson(json.toString(),UpdateObject.class);
            de.greenrobot.event.EventBus.getDefault().post(new UpdateEvent(updateObject));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
}

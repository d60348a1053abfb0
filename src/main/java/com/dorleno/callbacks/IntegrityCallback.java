/*
 * Maps the whole response onto an IntegrityObject and posts its passed flag as an EnabledEvent,
 * which BaseFragment subscribers answer by finishing their activity when it is false.
 */
package com.dorleno.callbacks;

import com.google.gson.Gson;
import com.dorleno.entity.IntegrityObject;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.EnabledEvent;

import org.json.JSONObject;

public class IntegrityCallback extends ApiCallback {
    @Override
    public void onResponse(ApiResponse response) {
        JSONObject object = (JSONObject)response.getData();
        IntegrityObject integrity = new Gson().fromJson(object.toString(), IntegrityObject.class);
        boolean enabled = integrity.isPassed();
        de.greenrobot.event.EventBus.getDefault().post(new EnabledEvent(enabled));
    }
}

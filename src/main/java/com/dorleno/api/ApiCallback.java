/*
 * Base callback for API requests whose subclasses override the handlers they need: onResponse and
 * onStatus do nothing by default, and onInvalidRequest shows an invalid-request toast. The helper
 * methods give subclasses shared reactions that use the application context from
 * GlobalApplication, so they need its onCreate to have run.
 */
package com.dorleno.api;

import android.content.Context;
import android.widget.Toast;

import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.event.RefreshEvent;
import com.dorleno.fragment.MoreFragment;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.ToastUtils;

import org.json.JSONObject;

public abstract  class ApiCallback {
    //call back
    public void onInvalidRequest(ApiResponse response){
        JSONObject jresponse = (JSONObject)response.getData();
        if(JsonUtils.getString(jresponse,"unknownReturnedApiResponse","") == "no_json"){
        }
        Context context = GlobalApplication.getAppContext();
        ToastUtils.show(context, context.getResources().getString(R.string.hint_invalid_request), Toast.LENGTH_LONG);
    }

    public void onResponse(ApiResponse response){}

    public void onStatus(int status){}

    //common local operation
    public void showSecurityError(String securityError) {
        Context context = GlobalApplication.getAppContext();
        String security_error_text = context.getResources().getString(R.string.client_security_error);
        if (securityError != null){
            security_error_text += "\n" + context.getResources().getString(R.string.alert_title) + "：" + securityError;
        }
        ToastUtils.show(context, security_error_text, Toast.LENGTH_LONG);
        SharedFragmentActivity.startFragmentNewTask(context, MoreFragment.class, null);
    }

    public void showTimeoutError() {
        ToastUtils.show(GlobalApplication.getAppContext(), R.string.network_timeout, Toast.LENGTH_LONG);
    }

    public void postEvent() {
        de.greenrobot.event.EventBus.getDefault().post(new RefreshEvent());
    }
}

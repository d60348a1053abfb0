/*
 * Forwards status updates of one request, tagged with the request code given at construction, as
 * ProgressEvents. It posts a RefreshEvent when the response status is 401, which RouteFragment
 * handles by routing again.
 */
package com.dorleno.callbacks;

import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.ProgressEvent;
import com.dorleno.event.RefreshEvent;

import java.net.HttpURLConnection;

public class ProgressCallback extends ApiCallback {

    private int requestCode;

    public ProgressCallback(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void onStatus(int status) {
        // The request code lets subscribers match each progress event to the request that created
        // this callback.
        de.greenrobot.event.EventBus.getDefault().post(new ProgressEvent(status, requestCode));
    }

    @Override
    public void onResponse(ApiResponse response) {
        int statusCode = response.getStatusCode();
        // Unauthorized: let the screens route the user again.
        if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            de.greenrobot.event.EventBus.getDefault().post(new RefreshEvent());
        }
    }


}

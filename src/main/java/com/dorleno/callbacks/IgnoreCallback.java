/*
 * Accepts any API response and does nothing with it.
 */
package com.dorleno.callbacks;

import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;

public class IgnoreCallback extends ApiCallback {
    @Override
    public void onResponse(ApiResponse response) {

    }
}

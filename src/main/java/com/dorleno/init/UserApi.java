/*
 * Sends the two login requests: a token login built from the username and token saved in
 * preferences, with the reply going to PayPasswordCallback, and a password login with captcha
 * whose reply goes to LoginCallback.
 */
package com.dorleno.init;

import android.content.Context;
import android.util.Log;

import com.dorleno.api.HttpRequest;
import com.dorleno.callbacks.LoginCallback;
import com.dorleno.callbacks.PayPasswordCallback;
import com.dorleno.utils.PrefUtils;

import org.json.JSONObject;

public class UserApi {
    public void tokenLogin(Context application) {
        Log.i("tokenLogin", "UserServiceImpl");
        // uid and token are read from preferences at call time, so the request carries whatever
        // was last stored under those keys.
        HttpRequest.create().setMethod("POST").addParam("uid", PrefUtils.getString(application, "pref_username"))
                .addParam("token", PrefUtils.getString(application, "pref_mobile_token"))
                .setUrl("/user/semi-token-login").execute(JSONObject.class, new PayPasswordCallback());
    }

    public void login(Context application, String username, String password, String captcha) {
        String deviceToken = PrefUtils.getString(application, "device_token",null);
        // The two branches differ only in whether deviceToken is added; with no stored token the
        // field is left out rather than sent empty.
        if(deviceToken!=null){
            Log.i("deviceToken",deviceToken);
            HttpRequest.create().setMethod("POST").addParam("uid", username).addParam("pwd", password)
                    .addParam("captcha", captcha).addParam("deviceToken", deviceToken)
                    .setUrl("/user/SemiLogin")
                    .execute(JSONObject.class, new LoginCallback());

        }else {
            HttpRequest.create().setMethod("POST").addParam("uid", username).addParam("pwd", password)
                    .addParam("captcha", captcha).setUrl("/user/SemiLogin")
                    .execute(JSONObject.class, new LoginCallback());
        }

    }
}

/*
 * Builds app-level requests through HttpRequest: the update check, banner loading, exception
 * reports and a client integrity check. Each method fires one request and hands the JSON reply to
 * its own callback. loadBanners also posts cached banner data on the EventBus before the network
 * request, so listeners first receive whatever was stored.
 */
package com.dorleno.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.dorleno.api.HttpRequest;
import com.dorleno.event.MessageEvent;
import com.dorleno.callbacks.DataCallback;
import com.dorleno.callbacks.IgnoreCallback;
import com.dorleno.callbacks.IntegrityCallback;
import com.dorleno.callbacks.UpdateCallback;
import com.dorleno.entity.CarouselObject;
import com.dorleno.utils.Md5Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class AppApi {
    public void fetchAppInfo(Context application) {
        // Only reportException turns off forced HTTPS; the update check keeps the HttpRequest
        // default, so its answer cannot be altered on the way.
        HttpRequest.create().setUrl("/service/semi-app/Android")
                .execute(JSONObject.class, new UpdateCallback());
    }

    public void loadBanners(Context application, CarouselObject carouselObject) {
        // The preference file is picked per carousel, so each carousel type has its own cache; a
        // missing "data" key posts an empty string.
        SharedPreferences prefs = application.getSharedPreferences(carouselObject.getSpName(), Context.MODE_PRIVATE);
        // Post the cached banner data first, then refresh from the server
        de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(prefs.getString("data",""), false));

        HttpRequest.create().setMethod("GET").addParam("type", carouselObject.getRequestParam())
                .setUrl("/banners").execute(JSONObject.class, new DataCallback());
    }

    public void reportException(Context application,String exception) {
        // Sends the exception text with a fixed versionCode of 17; IgnoreCallback receives the
        // reply.
        HttpRequest.create().setUrl("/service/semi-app-exception/Android").setMethod("POST")
                .setForceHttps(false)
                .addParam("versionCode",Integer.valueOf(17))
                .addParam("exception", exception).execute(JSONObject.class,new IgnoreCallback());
    }

    public void checkSignature(Context application) {
        // Defaults kept if the package lookups below throw, so the check request is still sent.
        String code= Md5Utils.md5("hello");
        String uMengChannel="dorleno";
        try {
            ApplicationInfo appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo packageInfo=application.getPackageManager().getPackageInfo(application.getPackageName(),PackageManager.GET_SIGNATURES);
            // Each pass overwrites code, so with several signing certificates only the last one's
            // Base64-encoded SHA digest is sent.
            for(Signature signature:packageInfo.signatures){
                MessageDigest md=MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                code= Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // Read inside the loop from the UMENG_CHANNEL manifest meta-data, so the channel
                // keeps its default only when there are no signatures or a lookup fails.
                uMengChannel = appInfo.metaData.getString("UMENG_CHANNEL");

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Posted whatever happened above, carrying the signature, the channel and the same fixed
        // versionCode as reportException.
        HttpRequest.create().setUrl("/app/semi-check-client/Android").setMethod("POST")
                .addParam("signature", code)
                .addParam("channel", uMengChannel)
                .addParam("versionCode", Integer.valueOf(17))
                .execute(JSONObject.class, new IntegrityCallback());
    }
}

/*
 * Sends the user to the login screen when no saved username or token exists, or else to the
 * gesture-lock screen, setting one up first if none is saved; each route finishes the current
 * activity. It reroutes on a RefreshEvent when registered on the EventBus, and on each lock
 * request from AppLockManager while routeEnabled is set.
 */
package com.dorleno.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorleno.AppLockManager;
import com.dorleno.AppLockManager.LockStateListener;
import com.dorleno.activity.LoginActivity;
import com.dorleno.event.RefreshEvent;
import com.dorleno.guesturelock.LockActivity;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.utils.PrefUtils;

public class RouteFragment extends LoadingBaseFragment{
    /**
     * Static, so clearing it turns off lock-triggered routing for every RouteFragment instance at
     * once.
     */
    public static boolean routeEnabled = true;
    public void routeToGestureLock(){
        Intent intent;
        if(PrefUtils.getString(activity, "haoli_gusture_lock") == null) {
            intent = new Intent(activity, LockSetupActivity.class);
        }else{
            intent = new Intent(activity, LockActivity.class);
        }
        activity.startActivity(intent);
        Log.i("loginJump", "start GuestureLock");
        activity.finish();
    }

    public void routeToLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        Log.i("loginJump", "start Login");
        activity.finish();
    }

    public void route() {
        String username = PrefUtils.getString(activity, "pref_username");
        String token = PrefUtils.getString(activity, "pref_mobile_token");
        // An empty username still counts as logged in; only an empty token forces login, so
        // username "a" with token "" goes to login.
        if(username == null || token == null || "".equals(token)){
            routeToLogin();
        } else {
            routeToGestureLock();
        }
    }

    private LockStateListener stateListener = new LockStateListener() {
        @Override
        public void onLockRequired() {
            if (routeEnabled) {
                routeToGestureLock();
            }
        }

        @Override
        public void onLockReleased() {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener added here is removed again in onDestroy, so each instance holds one
        // registration for its lifetime.
        AppLockManager.getInstance().addLockStateListener(stateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLockManager.getInstance().removeLockStateListener(stateListener);
    }

    public void onEventMainThread(RefreshEvent event){
        route();
    }

}

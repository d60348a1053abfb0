package com.dorleno;

import android.app.Application;

/**
 * App-wide setup that needs only the Application itself: GlobalApplication calls it before its own
 * getters hold anything.
 */
public class ApplicationInitializer {

    public static void initialize(Application app) {
        app.registerActivityLifecycleCallbacks(AppLockManager.getInstance());
    }
}

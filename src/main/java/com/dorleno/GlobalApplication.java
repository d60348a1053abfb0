/*
 * Sets up process-wide state when the app process starts. onCreate stores the instance and
 * application context in static fields, installs a shared cookie manager, starts the crash handler
 * and sets up Xiaomi push, so the static getters return null until it has run. clearCookies
 * empties both the java.net and WebView cookie stores.
 */
package com.dorleno;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.b.a.b;
import com.dorleno.crash.CrashHandler;
import com.dorleno.notification.XiaomiMessageReceiver;
import com.xiaomi.channel.commonutils.logger.c;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

public class GlobalApplication extends Application {

    private static GlobalApplication instance;

    public static XiaomiMessageReceiver.MessageHandler getMessageHandler() {
        return messageHandler;
    }

    private static XiaomiMessageReceiver.MessageHandler messageHandler = null;

    public static GlobalApplication getInstance() {
        return instance;
    }

    private static Context appContext;

    public static CookieManager cookieManager;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Looks for a running process whose pid equals this process's pid and whose name equals the
     * package name, which is the default name of an app's main process; any other process returns
     * false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs onCreate to have run, since cookieManager is null before that; createInstance comes
     * first because CookieSyncManager.getInstance throws when no instance has been created.
     */
    public void clearCookies() {
        cookieManager.getCookieStore().removeAll();
        CookieSyncManager.createInstance(GlobalApplication.appContext);
        android.webkit.CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    protected void initPush() {
        // Only the main process registers for push, but every process that creates this
        // application installs the logger and the message handler below.
        if (isMainProcess()) {
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");

        }
        //打开Log
        Logger.setLogger(this, new c() {
            @Override
            public void log(String content) {
                Log.d("com.dorleno", "t: " + content);
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("com.dorleno", "tt: " + content, t);
            }

        });
        // The null check keeps a single handler per process even if initPush is called again.
        if (messageHandler == null) {
            messageHandler = new XiaomiMessageReceiver.MessageHandler(getApplicationContext());
        }
    }

    public void disableLogging() {
        b.b(false);
        b.c(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before instance and appContext are assigned, so getInstance and getAppContext still
        // return null during this call.
        ApplicationInitializer.initialize(this);
        instance = this;
        appContext = getApplicationContext();
        cookieManager = new CookieManager();
        // As the default handler, this manager stores and sends cookies for java.net connections
        // made in the process, and clearCookies empties this same store.
        CookieHandler.setDefault(GlobalApplication.cookieManager);
        Log.i("com.dorleno", "init cookieManager");
        CrashHandler.getInstance().init(getApplicationContext());
        this.initPush();
        this.disableLogging();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

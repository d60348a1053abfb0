package com.dorleno;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners, on the main thread, that the gesture lock is needed each time the app comes
 * back to the foreground after all its activities had stopped. ApplicationInitializer registers it
 * for the activity lifecycle; a configuration change is not a return.
 */
public class AppLockManager implements Application.ActivityLifecycleCallbacks {

    public interface LockStateListener {
        void onLockRequired();

        void onLockReleased();
    }

    private static final AppLockManager instance = new AppLockManager();
    private final List<LockStateListener> listeners = new ArrayList<LockStateListener>();
    private int startedActivities;
    private boolean inBackground;

    public static AppLockManager getInstance() {
        return instance;
    }

    public void addLockStateListener(LockStateListener listener) {
        listeners.add(listener);
    }

    public void removeLockStateListener(LockStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (inBackground) {
            inBackground = false;
            // A copy, because a listener may finish its screen and remove itself.
            for (LockStateListener listener : new ArrayList<LockStateListener>(listeners)) {
                listener.onLockRequired();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Event pairing a success flag with an Android Bundle; both are fixed at construction with no
 * setters, and the Bundle is stored as passed, null included.
 */
package com.dorleno.event;

import android.os.Bundle;

public class BundleEvent {
    private Bundle bundle;
    private boolean success;

    public BundleEvent(boolean success,Bundle bundle) {
        this.success = success;
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public boolean getSuccess() {
        return success;
    }
}

/*
 * Event carrying a single success flag, fixed at construction.
 */
package com.dorleno.event;

public class SuccessEvent {
    private boolean success;
    public SuccessEvent(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}

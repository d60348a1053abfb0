/*
 * Event carrying a single enabled flag, fixed at construction.
 */
package com.dorleno.event;

public class EnabledEvent {
    private boolean enabled;
    public EnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}

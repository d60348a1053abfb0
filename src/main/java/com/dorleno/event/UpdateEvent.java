/*
 * Event wrapping one update object, stored and returned unchanged.
 */
package com.dorleno.event;

import com.dorleno.entity.UpdateObject;

public class UpdateEvent {
    private UpdateObject update;

    public UpdateEvent(UpdateObject update) {
        this.update = update;
    }

    public UpdateObject getUpdate() {
        return update;
    }
}

/*
 * Event with a message text and a flag that says whether to show it as a toast; the constructor
 * always overwrites the field's initial false.
 */
package com.dorleno.event;

public class MessageEvent {
    private String message;
    private boolean showToast = false;
    public MessageEvent(String message, boolean showToast) {
        this.message = message;
        this.showToast = showToast;
    }

    public String getMessage() {
        return message;
    }
    public boolean getShowToast() {
        return showToast;
    }
}

package com.dorleno.event;

/**
 * Upload progress in percent, with the request code of the upload as its type.
 */
public class ProgressEvent {
    private int progress;
    private int type;

    public ProgressEvent(int progress, int type) {
        this.progress = progress;
        this.type = type;
    }

    public int getProgress() {
        return progress;
    }

    public int getType() {
        return type;
    }
}

// Stand-in for the push SDK's message (not the real SDK): a message handed to the app's receiver.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;
    private final boolean notified;

    public MiPushMessage(String content, boolean notified) {
        this.content = content;
        this.notified = notified;
    }

    public String getContent() {
        return content;
    }

    public boolean isNotified() {
        return notified;
    }
}

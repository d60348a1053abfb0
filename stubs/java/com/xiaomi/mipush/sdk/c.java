// Stand-in for the push SDK's receiver base class (not the real SDK), under the short name the app
// uses. onReceive turns each broadcast into a message for the subclass:
//  - extra "command" set: a command result (extras "command_arguments" string list, "result_code"
//    long, 0 = success, "reason"), handed to a(Context, MiPushCommandMessage); a "register" result
//    also goes to b(Context, MiPushCommandMessage), the registration result;
//  - else a message (extras "content", "notified"): action MESSAGE_ARRIVED goes to c (arrived),
//    extra "clicked" true to b (clicked), any other to a (pass-through).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class c extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            MiPushCommandMessage message = new MiPushCommandMessage(command, intent.getStringArrayListExtra("command_arguments"),
                    intent.getLongExtra("result_code", 0L), intent.getStringExtra("reason"));
            a(context, message);
            if ("register".equals(command)) {
                b(context, message);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"), intent.getBooleanExtra("notified", false));
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            c(context, message);
        } else if (intent.getBooleanExtra("clicked", false)) {
            b(context, message);
        } else {
            a(context, message);
        }
    }

    public void a(Context context, MiPushMessage message) {
    }

    public void b(Context context, MiPushMessage message) {
    }

    public void c(Context context, MiPushMessage message) {
    }

    public void a(Context context, MiPushCommandMessage message) {
    }

    public void b(Context context, MiPushCommandMessage message) {
    }
}

/*
 * Turns push callbacks into Messages posted to the application's shared handler. Incoming messages
 * are formatted with localized strings and attached as obj only when the push message reports
 * itself as notified; a notification click also carries the MESSAGE_NOTIFICATION_CLICKED code.
 * Command results are mapped to a success or failure text by command name and result code, and a
 * successful registration also saves the device token and sends it to the server. The nested
 * MessageHandler starts MainActivity only for the click code.
 */
package com.dorleno.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.MainActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.utils.PrefUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.c;

import java.util.List;

import org.json.JSONObject;

public class XiaomiMessageReceiver extends c {

    // Pass-through message received
    @Override
    public void a(Context context, MiPushMessage message) {
        String content = context.getString(R.string.recv_passthrough_message, message.getContent());
        Message msg = Message.obtain();
        // When the message is not notified, an empty Message with what 0 is still sent.
        if (message.isNotified()) {
            msg.obj = content;
        }
        GlobalApplication.getMessageHandler().sendMessage(msg);
    }

    // Notification message clicked
    @Override
    public void b(Context context, MiPushMessage message) {
        String content = context.getString(R.string.click_notification_message, message.getContent());
        Message msg = Message.obtain();
        // Only this callback sets what, so only a click makes MessageHandler open MainActivity.
        msg.what = XiaomiMessageReceiver.MessageHandler.MESSAGE_NOTIFICATION_CLICKED;
        if (message.isNotified()) {
            msg.obj = content;
        }
        GlobalApplication.getMessageHandler().sendMessage(msg);
    }

    // Notification message arrived
    @Override
    public void c(Context context, MiPushMessage message) {
        String content = context.getString(R.string.arrive_notification_message, message.getContent());
        Message msg = Message.obtain();
        if (message.isNotified()) {
            msg.obj = content;
        }
        GlobalApplication.getMessageHandler().sendMessage(msg);
    }

    // Result of a push command
    @Override
    public void a(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists give null instead of throwing, and that null is then
        // passed into the format strings.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // A result code of 0 counts as success here and in each branch below; failures of the
            // other commands format getReason into their text.
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_alias_success, cmdArg1);
            } else {
                log = context.getString(R.string.set_alias_fail, message.getReason());
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unset_alias_success, cmdArg1);
            } else {
                log = context.getString(R.string.unset_alias_fail, message.getReason());
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_account_success, cmdArg1);
            } else {
                log = context.getString(R.string.set_account_fail, message.getReason());
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unset_account_success, cmdArg1);
            } else {
                log = context.getString(R.string.unset_account_fail, message.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.subscribe_topic_success, cmdArg1);
            } else {
                log = context.getString(R.string.subscribe_topic_fail, message.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unsubscribe_topic_success, cmdArg1);
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, message.getReason());
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Accept-time is the one command whose success text takes both arguments.
                log = context.getString(R.string.set_accept_time_success, cmdArg1, cmdArg2);
            } else {
                log = context.getString(R.string.set_accept_time_fail, message.getReason());
            }
        } else {
            // Unrecognized commands use the reason text without formatting.
            log = message.getReason();
        }
        // Each command result is posted with what left at 0, so MessageHandler takes no action on
        // it.
        Message msg = Message.obtain();
        msg.obj = log;
        GlobalApplication.getMessageHandler().sendMessage(msg);
    }

    // Result of the registration; sends the device token to the server on success
    @Override
    public void b(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The first argument of a successful register result is stored as the device token
                // before it is sent to the server.
                PrefUtils.putString(context, "device_token", cmdArg1);
                Log.i("onReceiveRegisterResult", "mRegId = " + cmdArg1);
                log = context.getString(R.string.register_success);
                // The POST goes through HttpRequest with its own callback; its status code is only
                // logged and does not change the text posted below.
                HttpRequest.create().setMethod("POST").addParam("deviceToken", cmdArg1).setUrl("/user/semi-register-device").execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        Log.i("deviceToken", response.getStatusCode() + "");
                    }
                });
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else {
            // Results for commands other than register carry only the reason text here.
            log = message.getReason();
        }
        Message msg = Message.obtain();
        msg.obj = log;
        GlobalApplication.getMessageHandler().sendMessage(msg);
    }

    /**
     * Handler whose only action is opening MainActivity, using the context given at construction.
     */
    public static class MessageHandler extends Handler {
        static final int MESSAGE_NOTIFICATION_CLICKED = 100;
        private Context context;

        public MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_NOTIFICATION_CLICKED:
                    Intent intent = new Intent(context, MainActivity.class);
                    // The new-task flag is required when startActivity is called from a
                    // non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
            }
        }
    }
}

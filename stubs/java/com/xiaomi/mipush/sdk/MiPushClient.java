// Stand-in for the push SDK's client (not the real SDK): no push service is reached. Each call
// succeeds at once and its result goes, as action com.xiaomi.mipush.RECEIVE_MESSAGE with the extras
// that c.onReceive reads, to each receiver of this package that the manifest declares for it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    /** The registration id is a digest of the app id and the package name. */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.nameUUIDFromBytes((appId + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
        deliver(context, "register", regId);
    }

    public static void subscribe(Context context, String topic, String category) {
        deliver(context, "subscribe-topic", topic);
    }

    private static void deliver(Context context, String command, String argument) {
        Intent intent = new Intent(c.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("command", command).putExtra("result_code", 0L)
                .putStringArrayListExtra("command_arguments", new ArrayList<String>(Collections.singletonList(argument)));
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
        if (Logger.logger != null) {
            Logger.logger.log(command + " " + argument);
        }
    }
}

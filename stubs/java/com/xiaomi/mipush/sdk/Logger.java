// Stand-in for the push SDK's Logger (not the real SDK): keeps the app's logger, which MiPushClient
// tells of each result it delivers.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class Logger {
    static com.xiaomi.channel.commonutils.logger.c logger;

    public static void setLogger(Context context, com.xiaomi.channel.commonutils.logger.c logger) {
        Logger.logger = logger;
    }
}

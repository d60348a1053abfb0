// Stand-in for the push SDK's logger interface (not the real SDK), under the short name the app uses.
package com.xiaomi.channel.commonutils.logger;

public interface c {
    void log(String content);

    void log(String content, Throwable t);
}

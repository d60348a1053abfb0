// Stand-in for the share SDK (not the real SDK): sharing goes through the system share chooser,
// so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}

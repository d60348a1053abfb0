// Stand-in for the payment SDK's payer (not the real SDK): billing is not rebuilt, so no payment is
// made. payAuth answers the handler as unpaid, a refused payment; only a test's own call to
// answerPaidForTest may make it answer paid.
package com.yintong.pay.utils;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
    static final String UNPAID = "{\"ret_code\":\"9999\",\"ret_msg\":\"未支付：本版本不含支付服务\"}";
    static final String PAID = "{\"ret_code\":\"0000\",\"ret_msg\":\"交易成功\",\"result_pay\":\"SUCCESS\"}";
    private static boolean answerPaid;

    /** For tests only: nothing in the app calls this. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Posts the result as a JSON string in msg.obj, with the given what, to the handler. */
    public boolean payAuth(String orderJson, Handler handler, int what, Activity activity, boolean isTestMode) {
        handler.obtainMessage(what, answerPaid ? PAID : UNPAID).sendToTarget();
        return true;
    }
}

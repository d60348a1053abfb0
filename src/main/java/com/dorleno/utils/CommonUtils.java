/*
 * Static helpers used across the app: a captcha URL, dialog dismissal, inline field errors, the
 * pending APK download id, bank-info and name checks, and debug and emulator detection.
 * saveApkDownloadId and getLatestApkDownloadInfo write and read the same preference string.
 */
package com.dorleno.utils;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorleno.entity.AccountBankObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static String getCaptchaUrl() {
        // Because Math.random stays below 1, the value lies between 10000 and 99998; being a
        // double it gets a trailing .0, as in captcha?12345.0.
        double rand = Math.floor(Math.random() * 89999 + 10000);
        String captchaUrl = "https://www.lendapp.example/" + "captcha?" + rand;
        return captchaUrl;
    }


    public static void dismissDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            // Dismissing only when added, and allowing state loss, avoids the
            // IllegalStateException raised by a commit after state saving.
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void showError(Context ctx, View target, int res) {
        showError(ctx, target, ctx.getString(res));
    }

    public static void showError(Context ctx, View target, String msg) {
        if (target instanceof TextView) {
            ((TextView) target).setError(Html.fromHtml("<font color='red'>"
                    + msg + "</font>"));
        }
    }

    public static void saveApkDownloadId(Context ctx, long id) {
        // Stored as id|millis, for example 42|1000, the format getLatestApkDownloadInfo splits.
        PrefUtils.putString(ctx, "latestApkDownloadId_1", id + "|" + System.currentTimeMillis());
    }

    public static Object[] getLatestApkDownloadInfo(Context ctx) {
        String input = PrefUtils.getString(ctx, "latestApkDownloadId_1", "0|0");
        String[] arr = input.split("\\|");
        long id, time;
        // The default 0|0 yields id 0 and time 0; a value without a separator yields -1 for both.
        // Both are returned boxed as Long.
        if (arr.length > 1) {
            id = Long.parseLong(arr[0]);
            time = Long.parseLong(arr[1]);
        } else {
            id = -1;
            time = -1;
        }
        return new Object[]{id, time};
    }


    public static boolean isBankInfoIncomplete(AccountBankObject account) {
        // Province, city and area must be at least 1 and the branch non-empty; any failing check
        // marks the account incomplete.
        return account.getProvince() < 1 || account.getCity() < 1 || account.getArea() < 1 || account.getBranch() == null || account.getBranch().length() < 1;

    }

    public static boolean containsValue(Object data, String item) {
        if (data instanceof ArrayList) {
            ArrayList<String> arr = (ArrayList) data;
            return ListUtils.contains(arr, item);

        } else if (data instanceof String) {
            return UrlUtils.contains((String) data, item);
        }
        return false;
    }

    public static boolean isValidName(String name) {
        return isValidName(name, 4, 12);
    }

    public static boolean isValidName(String name, int min, int max) {
        // Only ASCII letters, digits and characters from U+4E00 to U+9FA5 match, so a space fails;
        // the length limits, 4 to 12 by default, are inclusive and measured by UrlUtils.getLength.
        String regex = "[A-Za-z0-9\\u4E00-\\u9FA5]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(name);
        int len = UrlUtils.getLength(name.trim());
        return matcher.matches() && len >= min && len <= max;
    }

    /**
     * 是否调试版本
     */
    public static boolean isDebuggable(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        // 2 is the value of ApplicationInfo.FLAG_DEBUGGABLE.
        return (0 != (applicationInfo.flags & 2));
    }

    /**
     * 是否模拟器
     */
    public static boolean isEmulator() {
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;
        // Only the product name decides: exactly sdk, or containing _sdk or sdk_.
        return product != null
                && (product.equals("sdk") || product.contains("_sdk") || product
                .contains("sdk_"));

    }
}

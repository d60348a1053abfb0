package com.dorleno.utils;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * URLs, small text helpers and the number formats. Amounts are grouped by thousands with at most
 * two decimals, rounded half up: 1234567.5 gives "1,234,567.5" and 12.345 gives "12.35".
 */
public class UrlUtils {

    /**
     * Absolute URLs stay as they are; a site-relative path goes on the default host, as in
     * HttpRequest.setUrl.
     */
    public static String buildUrl(String url) {
        if (url.contains("://")) {
            return url;
        }
        return "https://www.app.example" + (url.startsWith("/") ? "" : "/") + url;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Whether item is one of the comma-separated codes in data; "max2" does not contain "max".
     */
    public static boolean contains(String data, String item) {
        return Arrays.asList(data.split("\\s*,\\s*")).contains(item);
    }

    /**
     * Length where each character outside ASCII, such as a Chinese one, counts 2.
     */
    public static int getLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            length += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }

    /**
     * The server sends a withdrawal's status as display text; null shows nothing.
     */
    public static String getStatusText(String status) {
        return status == null ? "" : status;
    }

    /**
     * The text with its web URLs made tappable; a tap opens the URL in the browser.
     */
    public static CharSequence createLinkText(Context context, Activity activity, CharSequence text) {
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.WEB_URLS);
        return linked;
    }

    /**
     * Keeps the first head and last tail characters and puts "*" in between, e.g. 4 and 4 turn
     * "6222021234567890" into "6222********7890". Shorter text is returned as it is.
     */
    public static String maskText(String s, int head, int tail) {
        if (s == null || s.length() <= head + tail) {
            return s;
        }
        StringBuilder masked = new StringBuilder(s.substring(0, head));
        for (int i = head + tail; i < s.length(); i++) {
            masked.append('*');
        }
        return masked.append(s.substring(s.length() - tail)).toString();
    }

    public static String formatAmount(double value) {
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(BigDecimal.valueOf(value));
    }

    public static String formatAmount(String value) {
        return formatAmount(Double.parseDouble(value));
    }

    /**
     * From 10000 up the amount is given in wan (10000 yuan), e.g. 125000 gives "12.5". With unit the
     * text ends in "万" or "元".
     */
    public static String formatAmount(double value, boolean unit) {
        if (value >= 10000) {
            return formatAmount(value / 10000) + (unit ? "万" : "");
        }
        return formatAmount(value) + (unit ? "元" : "");
    }

    /**
     * Plain text with two decimals and no grouping, e.g. 1234.5 gives "1234.50".
     */
    public static String toDisplayUnit(double value) {
        return formatDecimal(value, 2);
    }

    public static String formatDecimal(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}

package com.dorleno.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * The device clock in milliseconds.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The device's date as yyyy-MM-dd, the end of the date window the record lists ask for.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(getCurrentTimeMillis()));
    }
}

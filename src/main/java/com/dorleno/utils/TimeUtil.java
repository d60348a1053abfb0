package com.dorleno.utils;

public class TimeUtil {

    /**
     * The device clock in milliseconds.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}

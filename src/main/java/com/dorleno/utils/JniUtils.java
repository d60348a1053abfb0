/*
 * Loads the HaoCrypto native library on first use and declares two native string functions.
 */
package com.dorleno.utils;

public class JniUtils {

    static {
        System.loadLibrary("HaoCrypto");
    }

    public static native String encrypt(String token);

    public static native String strFromC(String text);
}

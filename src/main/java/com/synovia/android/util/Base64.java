package com.synovia.android.util;

/**
 * Base64 for the tracker's configuration, handed on to android.util.Base64 (same flags).
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}

/*
 * Thin wrapper that decodes Base64 with the platform decoder and its default flags.
 */
package com.privaria.utils;

import android.util.Base64;

public class Base64Codec {

    /**
     * Decodes Base64 text given as bytes; throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}

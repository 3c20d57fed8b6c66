/*
 * Builds a string by drawing each character uniformly from 62 letters and digits, all through one
 * shared java.util.Random; the no-argument form gives 8 characters.
 */
package com.milera.iasnative.util;

import java.util.Random;

// Random letters and digits, safe in file names.
public class RandomStrings {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    public static String randomString() {
        return randomString(8);
    }

    public static String randomString(int n) {
        // A zero n gives an empty string, while a negative n makes this StringBuilder constructor
        // throw.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}

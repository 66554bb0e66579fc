package com.torrotro.deployit.booter.local.utils;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * @return true when s is null, empty or only white space.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}

package com.braberix.util;

public class StringTools {

    /**
     * Tells whether the string holds something other than blanks.
     */
    public static boolean isValidString(String s) {
        return s != null && s.trim().length() > 0;
    }
}

package com.braberix.util;

public class Assert {

    public static void notNull(Object o) {
        if (o == null) throw new IllegalArgumentException("Null argument.");
    }

    /**
     * Requires a to be greater than b.
     */
    public static void greater(long a, long b, String message) {
        if (a <= b) throw new IllegalArgumentException(message);
    }
}

package com.braberix.util;

/**
 * A checked exception carrying the error that caused it.
 */
public class NestedException extends Exception {

    public NestedException(Throwable cause) {
        super(cause);
    }
}

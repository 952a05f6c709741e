/*
 * Checked exception for failed discovery, connection or transaction, built from a message, a cause
 * or both, so the underlying error stays reachable through getCause.
 */
package com.braberix.headstart.api;

/**
 * Failure of a Headstart operation (discovery, connection, transaction).
 */
public class HeadstartOperationException extends Exception {

    public HeadstartOperationException(String message) {
        super(message);
    }

    public HeadstartOperationException(Throwable cause) {
        super(cause);
    }

    public HeadstartOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}

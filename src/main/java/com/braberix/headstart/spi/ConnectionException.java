package com.braberix.headstart.spi;

import java.io.IOException;

/**
 * Error of a raw or client connection to the PED.
 */
public class ConnectionException extends IOException {

    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

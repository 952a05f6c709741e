package com.braberix.headstart.spi;

import com.braberix.headstart.api.TimeoutException;

/**
 * Read or write on a connection did not complete in time.
 */
public class ConnectionTimeoutException extends ConnectionException implements TimeoutException {

    public ConnectionTimeoutException() {
        super("Connection timeout");
    }
}

package com.braberix.headstart.spi;

/**
 * Opens the connection to the acquirer's host that the PED asks for.
 */
public interface BureauConnector {

    SyncRawConnection openConnection(String address, int port, int timeoutMillis) throws ConnectorException;

    class ConnectorException extends Exception {
        public ConnectorException(String message) {
            super(message);
        }
    }
}

/*
 * The host and port are fixed at construction and used only by toString.
 */
package com.braberix.util.net;

/**
 * A host and port.
 */
public class TransportAddress {

    private final String host;
    private final int port;

    public TransportAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        // Prints as "localhost:8080"; a null host gives "null:8080".
        return host + ":" + port;
    }
}

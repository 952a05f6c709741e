package com.braberix.util.net;

/**
 * A connection between two transport addresses.
 */
public interface Connection {

    TransportAddress getLocalAddress();

    TransportAddress getRemoteAddress();

    void close();
}

package com.braberix.util.net;

/**
 * A connection carrying raw bytes, as a connector accepts it, before a protocol turns it into a message connection.
 */
public interface TransportRawConnection extends Connection {
}

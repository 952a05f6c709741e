package com.braberix.util.net;

/**
 * What a ServerService does with its connections and their messages.
 */
public interface ServerProtocol<M> {

    /**
     * Makes a message connection of an accepted raw connection.
     */
    AsyncMessageConnection<M> createConnection(TransportRawConnection connection) throws Exception;

    void process(M message, AsyncMessageConnection<M> connection);

    void onConnectionIdle(AsyncMessageConnection<M> connection);

    void close(AsyncMessageConnection<M> connection);
}

package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.io.DataCodec;

/**
 * A connection exchanging messages, whose events are delivered to a listener.
 */
public interface AsyncMessageConnection<M> extends Connection {
    /**
     * The given listener receives every message, idle, error and close event of this connection.
     */
    void start(final MessageListener<M> messageListener) throws ConnectionException;

    void stop();

    /**
     * Writes a message into the connection.
     */
    void write(M message) throws ConnectionException;

    void setMessageCodec(DataCodec messageCodec);

    /**
     * No-op listener, so subclasses override only the events they need.
     */
    class MessageListenerAdapter<M> implements MessageListener<M> {

        @Override
        public void onMessage(AsyncMessageConnection<M> connection, M message) {
        }

        @Override
        public void onError(AsyncMessageConnection<M> connection, Throwable t) {
        }

        @Override
        public void onConnectionClosed(AsyncMessageConnection<M> connection) {
        }

        @Override
        public void onIdle(AsyncMessageConnection<M> connection) {
        }
    }

    interface MessageListener<M> {
        /**
         * Called once for each message received on the connection.
         */
        void onMessage(AsyncMessageConnection<M> connection, M message);

        /**
         * Once called, this object should be treated as closed, and discarded (stop() should not be called).
         */
        void onError(AsyncMessageConnection<M> connection, Throwable t);

        /**
         * Called when the connection has been idle.
         */
        void onIdle(AsyncMessageConnection<M> connection);

        /**
         * Called when the connection has been closed.
         */
        void onConnectionClosed(AsyncMessageConnection<M> connection);
    }
}

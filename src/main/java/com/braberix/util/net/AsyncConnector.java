package com.braberix.util.net;

/**
 * An object able to listen to incoming connections on the server side.
 * <p/>
 * It passes the connections it accepts to the listener.
 *
 */
public interface AsyncConnector<C extends Connection> {

    /**
     * Starts listening to connections and notifying incoming ones to the given listener.
     */
    void start(ConnectorListener<C> listener) throws Exception;

    /**
     * Stops listening to connections.
     */
    void stop();

    /**
     * Stops listening to connections and releases allocated resources.
     */
    void dispose();

    /**
     * Returns the address to which this connector is bound.
     */
    TransportAddress getBoundAddress();

    /**
     * No-op listener. Subclasses override only the events they need; a connection passed to this
     * default onConnection is neither used nor closed.
     */
    class ConnectorListenerAdapter<C extends Connection> implements ConnectorListener<C> {

        @Override
        public void onConnection(AsyncConnector<C> acceptor, C connection) {
        }

        @Override
        public void onError(AsyncConnector<C> acceptor, Throwable t) {
        }
    }


    interface ConnectorListener<C extends Connection> {

        /**
         * Called once for each accepted connection. The listener is then responsible for that
         * connection.
         */
        void onConnection(AsyncConnector<C> connector, C connection);
        /**
         * If called, the sending connector instance must not be used anymore
         */
        void onError(AsyncConnector<C> connector, Throwable t);
    }
}

/*
 * Runs a server: an AsyncConnector accepts raw transport connections, the ServerProtocol wraps
 * each into a message connection, and this object listens to both. Open message connections sit in
 * a synchronized list, added on accept and removed when they close or fail to start. Messages,
 * idle events and connection errors are passed on to the protocol. stop only halts accepting,
 * while dispose also closes every listed connection through the protocol.
 */
package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.Assert;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerService <M> implements AsyncConnector.ConnectorListener<TransportRawConnection>, AsyncMessageConnection.MessageListener<M> {

    private final AsyncConnector<TransportRawConnection> connector;
    /**
     * Added to from connector callbacks and removed from by connection callbacks, hence the
     * synchronized wrapper.
     */
    private final List<AsyncMessageConnection<M>> connections;
    private final Logger logger;
    /**
     * Null until start sets it.
     */
    private ServerProtocol<M> protocol;

    public ServerService(AsyncConnector<TransportRawConnection> connector, String loggerName) {
        Assert.notNull(connector);
        this.connector = connector;
        this.connections = Collections.synchronizedList(new LinkedList<AsyncMessageConnection<M>>());
        logger = LoggerFactory.getLogger(loggerName);
        logCreated();
    }

    @Override
    public void onConnection(AsyncConnector<TransportRawConnection> connector, final TransportRawConnection connection) {
        logIncoming(connection);
        try {
            // If the protocol cannot wrap the raw connection, the catch below closes it and
            // nothing is listed.
            AsyncMessageConnection<M> messageConnection = protocol.createConnection(connection);
            // Listing before start lets a close reported during start find and remove the entry.
            this.connections.add(messageConnection);
            startConnection(messageConnection);
        } catch (Exception e) {
            logStartError(connection, e);
            connection.close();
        }
    }

    @Override
    public void onError(AsyncConnector<TransportRawConnection> connector, Throwable t) {
        logConnectorError(t);
        // Only stops accepting; open connections stay listed until they close or dispose runs.
        stop();
    }

    @Override
    public void onMessage(AsyncMessageConnection<M> connection, M message) {
        protocol.process(message, connection);
    }

    @Override
    public void onIdle(AsyncMessageConnection<M> connection) {
        logIdle(connection);
        this.protocol.onConnectionIdle(connection);
    }

    @Override
    public void onError(AsyncMessageConnection<M> connection, Throwable t) {
        logConnectionError(connection, t);
        // The entry is not removed here; that happens in onConnectionClosed.
        this.protocol.close(connection);
    }

    @Override
    public void onConnectionClosed(AsyncMessageConnection<M> connection) {
        logClosed(connection);
        // Removing a connection that is not listed changes nothing.
        this.connections.remove(connection);
    }

    public TransportAddress getBoundAddress() {
        return connector.getBoundAddress();
    }

    public void start(ServerProtocol protocol) throws Exception {
        Assert.notNull(protocol);
        // The protocol is set before the connector gets this listener, so no callback can find it
        // null.
        this.protocol = protocol;
        // If the connector fails to start, the exception propagates with the protocol already set
        // and nothing logged.
        this.connector.start(this);
        logStarted();
    }

    public void stop() {
        // Open message connections are left running.
        this.connector.stop();
        logStopped();
    }

    public void dispose() {
        // Disposing the connector first keeps new connections from joining while the rest are
        // closed.
        this.connector.dispose();
        this.closeAll();
        logDisposed();
    }

    @Override
    public String toString() {
        return "ServerService {" +
                "connector=" + connector +
                ", protocol=" + protocol +
                ", connections=" + connections +
                '}';
    }

    protected void closeAll() {
        // Working on a copy lets protocol.close lead to onConnectionClosed removing entries from
        // the live list meanwhile.
        Queue<AsyncMessageConnection<M>> pendingConnections = copyConnections();
        while (!pendingConnections.isEmpty()) {
            AsyncMessageConnection connection = pendingConnections.remove();
                this.protocol.close(connection);
        }
    }

    protected LinkedList<AsyncMessageConnection<M>> copyConnections() {
        LinkedList<AsyncMessageConnection<M>> pendingConnections = null;
        // Holding the list's lock keeps adds and removes from interleaving with the copy.
        synchronized (connections) {
            pendingConnections = new LinkedList<AsyncMessageConnection<M>>(connections);
        }
        return pendingConnections;
    }

    private void startConnection(AsyncMessageConnection<M> connection) {
        try {
            connection.start(ServerService.this);
        } catch (ConnectionException e) {
            logStartError(connection, e);
            this.connections.remove(connection);
            this.protocol.close(connection);
        }
    }

    private void logCreated() {
        if (logger.isInfoEnabled()) {
            logger.info("Server Service created.");
        }
    }

    private void logStarted() {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Server started at %s", connector.getBoundAddress()));
        }
    }

    private void logStopped() {
        if (logger.isInfoEnabled()) {
            logger.info("Server Service stopped.");
        }
    }

    private void logDisposed() {
        if (logger.isInfoEnabled()) {
            logger.info("Server Service disposed.");
        }
    }

    private void logIncoming(Connection connection) {
        // The level check skips building the String.format message when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Incoming connection: %s <-> %s", connection.getLocalAddress(), connection.getRemoteAddress()));
        }
    }

    private void logConnectorError(Throwable t) {
        if (logger.isWarnEnabled()) {
            logger.warn("Connector error.", t);
        }
    }

    private void logIdle(Connection connection) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Connection idle: %s <-> %s", connection.getLocalAddress(), connection.getRemoteAddress()));
        }
    }

    private void logConnectionError(Connection connection, Throwable t) {
        if (logger.isWarnEnabled()) {
            logger.warn(String.format("Connection error: %s <-> %s", connection.getLocalAddress(), connection.getRemoteAddress()), t);
        }
    }

    private void logClosed(Connection connection) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Connection closed: %s <-> %s", connection.getLocalAddress(), connection.getRemoteAddress()));
        }
    }

    private void logStartError(Connection connection, Throwable t) {
        if (logger.isWarnEnabled()) {
            logger.warn(String.format("Error starting connection: %s <-> %s", connection.getLocalAddress(), connection.getRemoteAddress()), t);
        }
    }

}

/*
 * Opens a TCP socket to the given host and port and wraps it as a raw connection, using the same
 * timeout for connecting and for each read. On failure the socket is closed and the error, with
 * its chain of causes, becomes a ConnectorException.
 */
package com.braberix.headstart.spi.pc;

import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.IOTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to the acquirer's host over TCP.
 */
public class DefaultBureauConnector implements BureauConnector {

    public SyncRawConnection openConnection(String address, int port, int timeoutMillis) throws ConnectorException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeoutMillis);
            // A blocked read then throws SocketTimeoutException, an InterruptedIOException, which
            // StreamRawConnection turns into ConnectionTimeoutException.
            socket.setSoTimeout(timeoutMillis);
            return new SocketConnection(socket);
        } catch (IOException e) {
            // Closes a socket that failed to connect or to set its timeout, so it is not left
            // open.
            IOTools.close(socket);
            throw new ConnectorException("Cannot connect to " + address + ':' + port + ": " + ExceptionFormatter.format(e));
        }
    }

    /**
     * Ties the connection's life to the socket: close and isClosed act on the socket, and
     * setTimeout is supported here.
     */
    static class SocketConnection extends StreamRawConnection {
        private final Socket socket;

        SocketConnection(Socket socket) throws IOException {
            super(socket.getInputStream(), socket.getOutputStream());
            this.socket = socket;
        }

        public void close() {
            // Closing the socket also closes both of its streams.
            IOTools.close(socket);
        }

        public boolean isClosed() {
            return socket.isClosed();
        }

        /**
         * Changes the read timeout for later reads on this connection.
         */
        public void setTimeout(int milliseconds) throws ConnectionException {
            try {
                socket.setSoTimeout(milliseconds);
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }
    }
}

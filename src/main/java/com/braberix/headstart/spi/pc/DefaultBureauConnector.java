package com.braberix.headstart.spi.pc;

import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Connects to the acquirer's host over TCP.
 */
public class DefaultBureauConnector implements BureauConnector {

    public SyncRawConnection openConnection(String address, int port, int timeoutMillis) throws ConnectorException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            return new SocketConnection(socket);
        } catch (IOException e) {
            IOTools.close(socket);
            throw new ConnectorException("Cannot connect to " + address + ':' + port + ": " + ExceptionFormatter.format(e));
        }
    }

    static class SocketConnection implements SyncRawConnection {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;

        SocketConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
        }

        public int read() throws ConnectionException {
            try {
                return input.read();
            } catch (SocketTimeoutException e) {
                throw new ConnectionTimeoutException();
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }

        public int read(byte[] buff, int offset, int length) throws ConnectionException {
            try {
                return input.read(buff, offset, length);
            } catch (SocketTimeoutException e) {
                throw new ConnectionTimeoutException();
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }

        public void write(byte data) throws ConnectionException {
            write(new byte[] {data}, 0, 1);
        }

        public void write(byte[] buf, int offset, int nbytes) throws ConnectionException {
            try {
                output.write(buf, offset, nbytes);
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }

        public void flush() throws ConnectionException {
            try {
                output.flush();
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }

        public void close() {
            IOTools.close(socket);
        }

        public boolean isClosed() {
            return socket.isClosed();
        }

        public void setTimeout(int milliseconds) throws ConnectionException {
            try {
                socket.setSoTimeout(milliseconds);
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }
    }
}

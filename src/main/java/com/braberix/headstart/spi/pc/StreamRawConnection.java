/*
 * Adapts an input and output stream pair to SyncRawConnection, turning each IOException into a
 * ConnectionException. Reads that throw InterruptedIOException, such as a socket read timeout,
 * become ConnectionTimeoutException, so callers can tell timeouts apart from other failures.
 * setTimeout is unsupported here; subclasses that own a resource with a timeout override it.
 */
package com.braberix.headstart.spi.pc;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Raw connection over a pair of streams; a read that times out is a {@link ConnectionTimeoutException}.
 */
public class StreamRawConnection implements SyncRawConnection {
    private final InputStream input;
    private final OutputStream output;
    /**
     * Set only by close; isClosed reports this flag, not the state of the streams.
     */
    private boolean closed;

    public StreamRawConnection(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /**
     * Returns -1 at end of stream, as InputStream.read does.
     */
    public int read() throws ConnectionException {
        try {
            return input.read();
        } catch (InterruptedIOException e) {
            throw new ConnectionTimeoutException();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    public int read(byte[] buff, int offset, int length) throws ConnectionException {
        try {
            // May return fewer than length bytes, or -1 at end of stream, so callers must loop
            // until they have what they need.
            return input.read(buff, offset, length);
        } catch (InterruptedIOException e) {
            throw new ConnectionTimeoutException();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Wraps the byte in a one-element array so all writes go through the same error mapping.
     */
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

    /**
     * Closes the input before the output; the flag is set afterwards.
     */
    public void close() {
        IOTools.close(input);
        IOTools.close(output);
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Always throws; DefaultBureauConnector's socket connection overrides it.
     */
    public void setTimeout(int milliseconds) throws ConnectionException {
        throw new ConnectionException("Unsupported operation.");
    }
}

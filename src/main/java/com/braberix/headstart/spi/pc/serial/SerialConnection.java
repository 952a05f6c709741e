/*
 * Adapts an RXTX serial port to the synchronous raw-connection interface. Bytes go straight to the
 * port's output stream and come from its input stream. Every I/O failure is logged at info level
 * and rethrown: InterruptedIOException becomes ConnectionTimeoutException and anything else is
 * wrapped in ConnectionException. The bulk read builds up the requested length one byte at a time
 * under a fixed overall deadline. Closing drains pending input, then releases both streams and the
 * port and sets the flag that isClosed reports.
 */
package com.braberix.headstart.spi.pc.serial;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.pc.ExceptionFormatter;
import com.braberix.util.IOTools;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialConnection implements SyncRawConnection {
    /**
     * Overall deadline for one bulk read: 30 * 3 * 1000 * 1000 * 1000 nanoseconds, that is 90
     * seconds, measured with System.nanoTime.
     */
    private static final long readTimeoutNanos = 30L * 3 * 1000 * 1000 * 1000;
    private final SerialPort port;
    private final InputStream in;
    private final OutputStream out;
    private final Logger logger;
    /**
     * Set only by close and never reset, so a closed connection stays reported as closed.
     */
    private boolean closed;

    public SerialConnection(SerialPort port) throws IOException {
        this.port = port;
        this.in = this.port.getInputStream();
        this.out = this.port.getOutputStream();
        logger = LoggerFactory.getLogger("com.braberix.headstart.spi.pc.serial.SerialConnection");
    }

    @Override
    public int read() throws ConnectionException {
        try {
            return in.read();
        } catch (InterruptedIOException timeout) {
            if (logger.isInfoEnabled()) {
                logger.info("read exception: " + ExceptionFormatter.format(timeout));
            }
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("read exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ConnectionException {
        try {
            int read = 0;
            // An empty or invalid range (length 0, negative offset, or offset + length past the
            // array end) skips the loop and returns 0 instead of throwing.
            if (length > 0 && offset >= 0 && buffer.length >= offset + length) {
                long startTime = System.nanoTime();
                do {
                    // Reads at most one byte per step into the next free slot; for example, with
                    // offset 4 and 2 bytes already read, the byte lands at index 6.
                    int readStep = in.read(buffer, offset + read, 1);
                    read += readStep;
                    long time = System.nanoTime() - startTime;
                    // The deadline is checked only after a read step returns; once it is passed,
                    // the InterruptedIOException raised here reaches the catch below and becomes
                    // ConnectionTimeoutException, even if some bytes already arrived.
                    if (time > readTimeoutNanos) {
                        if(logger.isInfoEnabled()) {
                            logger.info("Timeout detected when reading from serial.");
                        }
                        throw new InterruptedIOException();
                    }
                    if (readStep == 0) {
                        Thread.sleep(1); // avoid CPU hogging
                    }
                } while (read < length);
            }
            return read;
        } catch (InterruptedIOException timeout) {
            if(logger.isInfoEnabled()) {
                logger.info("read exception: " + ExceptionFormatter.format(timeout));
            }
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            if(logger.isInfoEnabled()) {
                logger.info("read exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte b) throws ConnectionException {
        try {
            out.write(b);
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("write exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws ConnectionException {
        try {
            out.write(buffer, offset, length);
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("write exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }

    /**
     * Flushes output, then discards every byte the input stream reports as available, so stale
     * incoming data is not read later.
     */
    public void flushAll() throws ConnectionException {
        try {
            out.flush();
            while (in.available() > 0) {
                in.read();
            }
        } catch (InterruptedIOException timeout) {
            if (logger.isInfoEnabled()) {
                logger.info("flushAll exception: " + ExceptionFormatter.format(timeout));
            }
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("flushAll exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }

    @Override
    public void flush() throws ConnectionException {
        try {
            out.flush();
        } catch (InterruptedIOException timeout) {
            if (logger.isInfoEnabled()) {
                logger.info("flush exception: " + ExceptionFormatter.format(timeout));
            }
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("flush exception: " + ExceptionFormatter.format(e));
            }
            throw new ConnectionException(e);
        }
    }


    @Override
    public void close() {
        try {
            // A failed flush is only logged; the finally block still closes both streams and the
            // port and marks the connection closed.
            flushAll();
        } catch (ConnectionException e) {
            if (logger.isInfoEnabled()) {
                logger.info("close exception: " + ExceptionFormatter.format(e));
            }
        } finally {
            IOTools.close(in);
            IOTools.close(out);
            closePort();
            closed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void setTimeout(int timeout) throws ConnectionException {
        // Always fails, because this class offers no way to change its timeout.
        throw new ConnectionException("Unsupported operation.");
    }

    /**
     * Failures while closing the port are logged and swallowed so that close can finish.
     */
    private void closePort() {
        try {
            port.close();
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("closePort exception: " + ExceptionFormatter.format(e));
            }
        }
    }
}

/*
 * Adapts a JSR-82 StreamConnection to SyncRawConnection by opening its input and output streams
 * once and forwarding each read, write and flush to them. Stream failures are rethrown as
 * ConnectionException, and an InterruptedIOException during read or flush becomes
 * ConnectionTimeoutException. close() releases both streams and the connection and sets a flag
 * that isClosed() reports; timeouts cannot be set.
 */
package com.braberix.headstart.spi.pc.bluetooth;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.IOTools;
import com.intel.bluetooth.BlueCoveImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.microedition.io.StreamConnection;

public class BluetoothConnection implements SyncRawConnection {

  private final StreamConnection connection;
  private final InputStream input;
  private final OutputStream output;
  private boolean closed;

  public BluetoothConnection(StreamConnection connection) throws IOException {
    this.connection = connection;
    this.input = connection.openInputStream();
    try {
      this.output = connection.openOutputStream();
    } catch (IOException e) {
      // If the output stream cannot be opened, the already open input and the connection are
      // closed before rethrowing, so no half-open connection is left behind.
      IOTools.close(input);
      connection.close();
      throw e;
    }
    removeShutdownHook();
  }

  private void removeShutdownHook() {
    try {
      // Reads BlueCove's private shutdownHookRegistered field, which holds a Thread, and
      // unregisters that thread from the runtime; any reflection or state error is ignored,
      // leaving the hook in place.
      Field field = BlueCoveImpl.class.getDeclaredField("shutdownHookRegistered");
      field.setAccessible(true);
      final Thread shutdownHookThread = (Thread) field.get(BlueCoveImpl.instance());
      Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
    } catch (Throwable ex) {
      // Ignore: the shutdown hook could not be removed
    }
  }

  @Override
  public int read() throws ConnectionException {
    try {
      return input.read();
    } catch (InterruptedIOException e) {
      throw new ConnectionTimeoutException();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public int read(byte[] buff, int offset, int length) throws ConnectionException {
    try {
      return input.read(buff, offset, length);
    } catch (InterruptedIOException e) {
      throw new ConnectionTimeoutException();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void write(byte data) throws ConnectionException {
    // Unlike read and flush, writes do not single out InterruptedIOException; every failure
    // becomes a plain ConnectionException.
    try {
      output.write(data);
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void write(byte[] buf, int offset, int nbytes) throws ConnectionException {
    try {
      output.write(buf, offset, nbytes);
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void flush() throws ConnectionException {
    try {
      output.flush();
    } catch (InterruptedIOException e) {
      throw new ConnectionTimeoutException();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void close() {
    IOTools.close(input);
    IOTools.close(output);
    closeConnection();
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void setTimeout(int milliseconds) throws ConnectionException {
    // Always fails, so callers cannot bound reads on this transport through this interface.
    throw new ConnectionException("Unsupported operation.");
  }

  private void closeConnection() {
    try {
      connection.close();
    } catch (Exception e) {
      // Swallow it
    }
  }
}

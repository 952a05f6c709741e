package com.braberix.headstart.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SyncRawConnection {

  /**
   * Adapts a connection to InputStream. Only the two read methods are overridden; other
   * InputStream methods use the defaults built on them.
   */
  static class SyncRawConnectionInputStream extends InputStream {

    private final SyncRawConnection connection;

    public SyncRawConnectionInputStream(SyncRawConnection connection) {
      this.connection = connection;
    }

    @Override
    public int read() throws IOException {
      return connection.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return connection.read(b, off, len);
    }
  }

  /**
   * Adapts a connection to OutputStream. Flush is passed on but close is not, so closing this
   * stream leaves the connection open.
   */
  static class SyncRawConnectionOutputStream extends OutputStream {

    private final SyncRawConnection connection;

    public SyncRawConnectionOutputStream(SyncRawConnection connection) {
      this.connection = connection;
    }

    @Override
    public void write(int b) throws IOException {
      // The cast keeps only the low 8 bits, as OutputStream.write(int) requires; 0x1FF writes
      // 0xFF.
      connection.write((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      connection.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      connection.flush();
    }
  }

  /**
   * Read single byte from this connection
   * 
   * @return read byte value
   * @throws ConnectionTimeoutException
   */
  int read() throws ConnectionException;

  /**
   * Read some data from connection to the buffer.
   * 
   * @param buff read bytes
   * @return number of bytes, read actually.
   */
  public int read(byte[] buff, int offset, int length)
      throws ConnectionException;

  /**
   * Write a byte to Headstart
   * 
   * @param data
   * @throws ConnectionTimeoutException
   */
  void write(byte data) throws ConnectionException;

  /**
   * Write data from offset partially to Headstart
   * 
   * @param buf
   * @param offset
   * @param nbytes how many bytes to write
   * @throws ConnectionTimeoutException
   */
  void write(byte[] buf, int offset, int nbytes) throws ConnectionException;

  /**
   * Use wrapped output stream to flush it.
   */
  void flush() throws ConnectionException;

  /**
   * Close this raw connection
   */
  void close();

  /**
   * Get connection close status
   * 
   * @return close status.
   */
  boolean isClosed();

  /**
   * Set Read/Write timeout on raw connection
   * 
   * @param milliseconds
   */
  void setTimeout(int milliseconds) throws ConnectionException;
}

package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads an object from a stream and writes it back in the same form.
 */
public interface DataCodec {

    Object read(InputStream in) throws IOException;

    void write(Object data, OutputStream out) throws IOException;
}

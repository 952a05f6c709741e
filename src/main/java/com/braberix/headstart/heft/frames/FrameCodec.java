/*
 * Encodes and decodes protocol frames, each marked by a two-byte header. A registry maps header
 * bytes to a frame codec for reading and the frame class to the same codec for writing. read takes
 * the header, finds the codec for it and lets that codec read the body. write finds the entry by
 * the object's class, builds the header and body in a memory buffer, then writes them in one call
 * and flushes. The default registry pairs a DLE-led header with each of the message, positive
 * acknowledgment, negative acknowledgment and session end frames.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.ArrayTools;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class FrameCodec implements DataCodec {
    /**
     * Each default header begins with the DLE byte; only the second byte picks the frame type.
     */
    private static final FrameRegistration[] DEFAULT_ENTRIES = new FrameRegistration[] {
            new FrameRegistration(new byte[] {(byte)Dle.DLE, (byte)0x02}, MessageFrame.frameClass, new MessageFrame.MessageFrameCodec(new FrameChecksum())),
            new FrameRegistration(new byte[] {(byte)Dle.DLE, (byte)0x06}, PositiveAcknowledgmentFrame.TYPE, new PositiveAcknowledgmentFrame.PositiveAcknowledgmentFrameCodec()),
            new FrameRegistration(new byte[] {(byte)Dle.DLE, (byte)0x15}, NegativeAcknowledgmentFrame.TYPE, new NegativeAcknowledgmentFrame.NegativeAcknowledgmentFrameCodec()),
            new FrameRegistration(new byte[] {(byte)Dle.DLE, (byte)0x04}, SessionEndFrame.TYPE, new SessionEndFrame.SessionEndFrameCodec())
    };

    /**
     * By-header register.
     */
    private final Hashtable byHeader = new Hashtable();
    /**
     * By-frame register.
     */
    private final Hashtable byClass = new Hashtable();

    /**
     * Entries are added in array order, so a later entry with the same header or class replaces an
     * earlier one.
     */
    public FrameCodec(FrameRegistration[] entries) {
        register(entries);
    }

    public FrameCodec() {
        this (DEFAULT_ENTRIES);
    }

    /**
     * The two header bytes are consumed before the lookup; an unknown header causes an IOException
     * that lists those bytes.
     */
    public Object read(InputStream input) throws IOException {
        FrameHeader header = HeaderCodec.readHeader(input);
        FrameRegistration entry = findByHeader(header);
        return entry.codec.read(input);
    }

    /**
     * Building the frame in a buffer first and writing it with one synchronized call keeps
     * concurrent writers from mixing their headers and bodies.
     */
    public synchronized void write(Object object, OutputStream output) throws IOException {
        FrameRegistration entry = findByFrame(object);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HeaderCodec.writeHeader(entry.header, bos);
        entry.codec.write(object, bos);
        // Only the first size() bytes of the buffer hold data, so the length is passed explicitly.
        output.write(bos.getBuffer(), 0, bos.size());
        output.flush();
    }

    private void register(FrameRegistration[] entries) {
        for (int i = 0; i < entries.length; i++) {
            FrameRegistration entry = entries[i];
            byHeader.put(entry.header, entry);
            byClass.put(entry.frameClass, entry);
        }
    }

    private FrameRegistration findByHeader(FrameHeader header) throws IOException {
        FrameRegistration entry = (FrameRegistration)byHeader.get(header);
        if (entry == null) {
            throw new IOException("Unsupported frame header: " + ArrayTools.toString(header.bytes));
        }
        return entry;
    }

    private FrameRegistration findByFrame(Object obj) throws IOException {
        // The lookup uses the exact runtime class, so a subclass of a registered frame is not
        // found and causes an IOException.
        FrameRegistration entry = (FrameRegistration)byClass.get(obj.getClass());
        if (entry == null) {
            throw new IOException("Unsupported frame: " + obj);
        }
        return entry;
    }

    public static class FrameRegistration {
        public final FrameHeader header;
        public final Class frameClass;
        public final DataCodec codec;

        public FrameRegistration(FrameHeader header, Class frameClass, DataCodec codec) {
            this.header = header;
            this.frameClass = frameClass;
            this.codec = codec;
        }

        public FrameRegistration(byte[] header, Class frameClass, DataCodec codec) {
            this (new FrameHeader(header), frameClass, codec);
        }
    }

    /**
     * Equality and the hash are based on the byte contents, so a header freshly read from the
     * stream finds the registered entry.
     */
    public static class FrameHeader {
        public final byte[] bytes;

        /**
         * Private, so headers come only from FrameRegistration or readHeader.
         */
        private FrameHeader(byte[] bytes) {
            this.bytes = bytes;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FrameHeader other = (FrameHeader)o;

            return ArrayTools.equals(bytes, other.bytes);
        }

        public int hashCode() {
            return ArrayTools.hashCode(bytes);
        }
    }

    public static class HeaderCodec implements DataCodec {
        public static final int HEADER_LENGTH = 2;

        public static FrameHeader readHeader(InputStream input) throws IOException {
            // The buffer has HEADER_LENGTH bytes and IOTools.read fills it from the stream.
            byte[] frameHeader = new byte[HEADER_LENGTH];
            return new FrameHeader(IOTools.read(frameHeader, input));
        }

        public static void writeHeader(FrameHeader frameHeader, OutputStream output) throws IOException {
            output.write(frameHeader.bytes);
        }

        public Object read(InputStream input) throws IOException {
            return readHeader(input);
        }

        /**
         * Anything that is not a FrameHeader causes a ClassCastException.
         */
        public void write(Object object, OutputStream output) throws IOException {
            writeHeader((FrameHeader)object, output);
        }
    }
}

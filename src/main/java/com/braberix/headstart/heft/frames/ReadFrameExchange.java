package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Point of sales (client role) read bytes exchange. <p>
 * After a timeout the exchange keeps the frame read in progress and the data joined so far,
 * so the next {@link #read()} goes on where the last one stopped.
 */
public class ReadFrameExchange {
    private final InputStream input;
    private final OutputStream output;
    private final DataCodec codec;
    private final long timeout;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Collects the payload across partial frames. It is never reset, so one exchange reads one
     * message.
     */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    /**
     * The frame read still running after a timeout. It is kept so the next read() waits on the
     * same future instead of starting a second read of the stream.
     */
    private Future pending;

    /**
     * Creates read frame exchange.
     *
     * @param input   input stream of channel
     * @param output  output stream of channel
     * @param codec   codec to decode/encode frames
     * @param timeout timeout to wait for each frame in milliseconds
     */
    public ReadFrameExchange(InputStream input, OutputStream output, DataCodec codec, long timeout) {
        this.input = input;
        this.output = output;
        this.codec = codec;
        this.timeout = timeout;
    }

    /**
     * Reads the frames of one message, acknowledging each.
     *
     * @return message bytes, DLE undoubled and partial frames joined
     * @throws TimeoutException   if no frame came within the timeout
     * @throws ExecutionException if a frame could not be read
     */
    public byte[] read() throws Exception {
        while (true) {
            try {
                // A backport TimeoutException passes through uncaught and leaves the pending read
                // and the collected bytes in place.
                Frame frame = awaitFrame();
                // Frames that are not message frames are ignored, and the loop waits for the next
                // frame.
                if (frame instanceof MessageFrame) {
                    // Acknowledged before the payload is appended, so the sender can move on to
                    // its next frame.
                    acknowledge(new PositiveAcknowledgmentFrame());
                    MessageFrame messageFrame = (MessageFrame)frame;
                    appendUndoubled(messageFrame.message);
                    if (!messageFrame.partial) {
                        // The executor is stopped once the message is complete, so this exchange
                        // cannot read a second message.
                        executor.shutdown();
                        return message.toByteArray();
                    }
                }
            } catch (ExecutionException e) {
                // A CRC mismatch gets a NAK, and the loop waits for the frame to be resent. Any
                // other read failure ends the exchange.
                if (!(e.getCause() instanceof CrcMismatchException)) {
                    executor.shutdown();
                    throw e;
                }
                acknowledge(new NegativeAcknowledgmentFrame());
            }
        }
    }

    /**
     * Ends an exchange that is given up before its message was read.
     */
    public void close() {
        executor.shutdownNow();
    }

    private Frame awaitFrame() throws Exception {
        if (pending == null) {
            pending = executor.submit(new Callable() {
                public Object call() throws Exception {
                    return codec.read(input);
                }
            });
        }
        Frame frame;
        try {
            frame = (Frame)pending.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Cleared on failure so the next attempt starts a fresh read. On timeout it is kept.
            pending = null;
            throw e;
        }
        pending = null;
        return frame;
    }

    private void acknowledge(Frame frame) throws Exception {
        codec.write(frame, output);
        WriteFrameExchange.logFrameSent(frame);
    }

    /**
     * Each byte that Dle.isDle marks is kept and the byte after it is dropped. For example, [DLE,
     * DLE, 0x41] becomes [DLE, 0x41].
     */
    private void appendUndoubled(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            message.write(bytes[i]);
            if (Dle.isDle(bytes[i])) {
                i++;
            }
        }
    }
}

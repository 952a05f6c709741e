package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Point of sales (client role) write bytes exchange.
 */
public class WriteFrameExchange {
    private static final Logger logger = ApplicationLogger.getLogger(WriteFrameExchange.class.getName());

    private final InputStream input;
    private final OutputStream output;
    private final DataCodec codec;
    private final int frameSize;
    private final long ackTimeout;
    private final int maxAttempts;

    /**
     * One executor per exchange; writeBytes shuts it down, so each instance serves a single
     * message.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ByteArrayInputStream pending;

    /**
     * Creates write frame exchange.
     *
     * @param input       input stream of channel
     * @param output      output stream of channel
     * @param codec       codec to decode/encode frames
     * @param frameSize   maximum frame length, irrelavant to header information
     * @param ackTimeout  timeout to wait for ACK in milliseconds
     * @param maxAttempts maximum attempts to send a frame until error is assumed
     */
    public WriteFrameExchange(InputStream input, OutputStream output, DataCodec codec, int frameSize, long ackTimeout, int maxAttempts) {
        this.input = input;
        this.output = output;
        this.codec = codec;
        this.ackTimeout = ackTimeout;
        this.frameSize = frameSize;
        this.maxAttempts = maxAttempts;
    }

    /**
     * Sends bytes; the exchange is done after this.
     *
     * @param bytes data in the form of the byte array
     * @throws Exception if general error occurred
     */
    public void writeBytes(byte[] bytes) throws Exception {
        // Because of the do-while, an empty array still sends one empty frame.
        pending = new ByteArrayInputStream(bytes);
        try {
            do {
                MessageFrame frame = nextFrame();
                sendFrame(frame);
            } while (pending.available() > 0);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Extracts next frame from pending input stream.
     *
     * @return frame to send
     */
    private MessageFrame nextFrame() {
        ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream(frameSize);
        do {
            // The mark lets a DLE that no longer fits be pushed back into the next frame.
            pending.mark(0);
            int b = pending.read();
            if (b == -1) {
                break;
            } else if (Dle.isDle(b)) {
                // if the byte is DLE duplicate control bytes
                if (frameBuffer.size() > (frameSize-2)) {
                    pending.reset();
                    break;
                }
                Dle.writeDuplicated(frameBuffer);
            } else {
                frameBuffer.write(b);
            }
        } while (frameBuffer.size() != frameSize);
        byte[] frameBytes = frameBuffer.toByteArray();
        // The flag is true while bytes remain, marking that more frames follow.
        return new MessageFrame(frameBytes, pending.available() > 0);
    }

    /**
     * Sending single frame.
     *
     * @param frame frame to send
     * @throws Exception if frame cannot be sent due IO error or maximum attempts quantity is expired
     */
    private void sendFrame(MessageFrame frame) throws Exception {
        // With maxAttempts of zero or less nothing is sent and the exchange goes straight to
        // failAttempts.
        for (int i = 0; i < maxAttempts; i++) {
            codec.write(frame, output);
            logFrameSent(frame);
            Frame received = null;
            try {
                received = awaitAck();
            } catch (ExecutionException e) {
                // An error while reading the reply aborts at once, without retrying.
                throw new Exception(e.getCause());
            } catch (TimeoutException e) {
                logAckTimeout();
            }
            // A timeout leaves received null, and that case or any non-ACK frame resends the same
            // frame.
            if (isAck(received)) {
                return;
            }
        }
        failAttempts();
    }

    /**
     * Awaiting frame acknowledgment.
     *
     * @return received acknowledgment
     * @throws Exception if IO error is occurred
     */
    private Frame awaitAck() throws Exception {
        // The blocking read runs on the executor thread so the wait can be cut off after
        // ackTimeout milliseconds.
        Frame received = (Frame)executor.submit(new Callable() {
            public Object call() throws Exception {
                return codec.read(input);
            }
        }).get(ackTimeout, TimeUnit.MILLISECONDS);
        logAckReceived(received);
        return received;
    }

    /**
     * Indicates if frame is acknowledgment.
     *
     * @param frame frame to check
     * @return true if frame is acknowledgment
     */
    private boolean isAck(Frame frame) {
        return frame instanceof PositiveAcknowledgmentFrame;
    }

    /**
     * Sends session end frame into output and throws exception.
     *
     * @throws Exception due errors described above
     */
    private void failAttempts() throws Exception {
        // The peer is told to end the session before the failure is thrown.
        codec.write(new SessionEndFrame(), output);
        throw new Exception("Error sending frame: attempts exceeded.");
    }

    private void logAckTimeout() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Error sending frame: ACK timeout is expired");
        }
    }


    public static void logFrameSent(Frame frame) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Frame sent: " + frame);
        }
    }

    public static void logAckReceived(Frame ack) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Acknowledgment received: " + ack);
        }
    }
}

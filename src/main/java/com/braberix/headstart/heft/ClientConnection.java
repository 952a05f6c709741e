package com.braberix.headstart.heft;

import com.braberix.headstart.heft.frames.MessageFrame;
import com.braberix.headstart.heft.frames.ReadFrameExchange;
import com.braberix.headstart.heft.frames.WriteFrameExchange;
import com.braberix.headstart.heft.messages.IdleStateRequest;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client connection for synchronous connections provide self-contained sending-receiving pair
 * of operations plus connection state tracking. <p>
 * Two operation sending (when we send data into PED) and receiving (when PED sends data into us)
 * have different approaches to exchange protocol data.
 */
public class ClientConnection {
    private static final Logger logger = ApplicationLogger.getLogger(ClientConnection.class.getName());

    /**
     * Both streams wrap this one raw connection, so every frame exchange below reads and writes
     * the same channel.
     */
    private final SyncRawConnection rawConnection;
    private final InputStream input;
    private final OutputStream output;
    private final DataCodec messageCodec;
    private final DataCodec frameCodec;
    private final int maxAttempts;
    private final long ackTimeout;
    private final long receiveTimeout;
    private int maxFrameLength;

    /**
     * Creates client connection.
     *
     * @param rawConnection   synchronous input/output pair
     * @param messageCodec    codec dedicated to decode messages
     * @param frameCodec      codec dedicated to write/read frames
     * @param maxFrameLength  maximum frame length, irrelavant to header information
     * @param maxAttempts     maximum attempts to send frame
     * @param ackTimeout      message send acknowledgement timeout in milliseconds
     * @param receiveTimeout  default message receive timeout
     */
    public ClientConnection(
            SyncRawConnection rawConnection,
            DataCodec messageCodec,
            DataCodec frameCodec,
            int maxFrameLength,
            int maxAttempts,
            long ackTimeout,
            long receiveTimeout
    ) {
        this.rawConnection = rawConnection;
        this.input = new SyncRawConnection.SyncRawConnectionInputStream(this.rawConnection);
        this.output = new SyncRawConnection.SyncRawConnectionOutputStream(this.rawConnection);
        this.messageCodec = messageCodec;
        this.frameCodec = frameCodec;
        this.maxAttempts = maxAttempts;
        this.maxFrameLength = maxFrameLength;
        this.ackTimeout = ackTimeout;
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * Sends message.
     *
     * @param message message for send
     * @throws ConnectionException if IO, timeout or maximum attempts to send occurs
     */
    public void send(Message message) throws ConnectionException {
        try {
            logOutgoing(message);
            byte[] bytes = encode(message);
            sendBytes(bytes);
        } catch (Exception e) {
            // Any failure, including a checked one from encoding or from the frame exchange,
            // reaches callers only as ConnectionException.
            throw new ConnectionException(e);
        }
    }

    /**
     * Sends cancel request as a single idle state request frame.
     *
     * @throws ConnectionException if IO errors are occurred
     */
    void sendCancel() throws ConnectionException {
        try {
            IdleStateRequest idleStateRequest = new IdleStateRequest();
            logOutgoing(idleStateRequest);
            byte[] bytes = encode(idleStateRequest);
            // The cancel request is written directly as one frame, bypassing WriteFrameExchange,
            // so there is no ACK wait and no retry. It must therefore fit strictly inside one
            // frame.
            Assert.greater(maxFrameLength, bytes.length, "Idle request length cannot be more than " + maxFrameLength);
            // false marks this as the last frame of the message, as in WriteFrameExchange, where
            // the flag is true only while bytes remain.
            MessageFrame messageFrame = new MessageFrame(bytes, false);
            frameCodec.write(messageFrame, output);
        } catch (IOException e) {
            throw new ConnectionException("Error while sending transaction cancel request", e);
        }
    }

    /**
     * Receives message using the default receive timeout.
     *
     * @return message from PED
     * @throws ConnectionException if IO or timeout error occurs
     */
    public Message receive() throws ConnectionException {
        return receiveResponse(receiveTimeout);
    }

    /**
     * Read exchange kept between calls while a message has not been read completely.
     */
    ReadFrameExchange readExchange = null;

    /**
     * Receives message with expectation of message send from PED.
     *
     * @param timeout receive timeout
     * @return message from PED
     * @throws ConnectionException if IO, timeout or maximum attempts to send occurs
     */
    public Message receiveResponse(long timeout) throws ConnectionException {
        try {
            // An exchange left over from a timed-out call is resumed rather than restarted. It
            // keeps the timeout it was created with, so the timeout passed to this call is then
            // ignored.
            if (null == readExchange) {
                readExchange = new ReadFrameExchange(input, output, frameCodec, timeout);
            }
            byte[] bytes = readExchange.read();
            // The field is cleared only after a complete read. On any exception it stays set, and
            // the next call continues the same exchange.
            readExchange = null;
            Message response = decode(bytes);
            logIncoming(response);
            return response;
        } catch (ExecutionException e) {
            // The exchange's own failure is unwrapped, so the caller sees the real cause.
            throw new ConnectionException(e.getCause());
        } catch (TimeoutException e) {
            // Timeouts get their own type so TransactionOperation can hand them to its
            // TimeoutHandler and retry instead of failing.
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Sends message and receives reply.
     *
     * @param message send data with expectation of reply from PED
     * @return message from PED
     * @throws ConnectionException if IO, timeout or maximum attempts to send occurs
     */
    public Message sendAndReceive(Message message) throws ConnectionException {
        send(message);
        return receive();
    }

    /**
     * Closes connection.
     */
    public void close() {
        if (null != readExchange) {
            // An unfinished read exchange is closed before the channel it reads from.
            readExchange.close();
        }
        rawConnection.close();
    }

    /**
     * Indicates that this connection is closed.
     *
     * @return true if connection is closed.
     */
    public boolean isClosed() {
        return this.rawConnection.isClosed();
    }

    /**
     * Adjust maximum frame size.
     *
     * @param maxFrameLength frame size in bytes
     */
    public void setMaxFrameLength(int maxFrameLength) {
        // This only affects later sends, because sendBytes builds a new WriteFrameExchange from
        // the current value on each message.
        this.maxFrameLength = maxFrameLength;
    }

    private void sendBytes(byte[] data) throws Exception {
        // A fresh exchange is needed per message: writeBytes shuts down the exchange's executor,
        // so an exchange cannot be reused.
        WriteFrameExchange exchange = new WriteFrameExchange(input, output, frameCodec, maxFrameLength, ackTimeout, maxAttempts);
        exchange.writeBytes(data);
    }

    private byte[] encode(Message m) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        messageCodec.write(m, bos);
        return bos.toByteArray();
    }

    private Message decode(byte[] data) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // A codec result that is not a Message fails here, and receiveResponse wraps that as
        // ConnectionException.
        return (Message)messageCodec.read(bis);
    }

    private void logOutgoing(Message message) {
        // The guard skips building the message string when FINE is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Outgoing message: " + message);
        }
    }

    private void logIncoming(Message message) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Incoming message: " + message);
        }
    }
}

/*
 * Builds device connections for the protocol named "EFT". It holds a bureau connector, a message
 * codec, a frame codec and six size, retry and timing limits, and passes all of them, with an HMAC
 * secret processor made for each call, into each new Mped400Connection. The constructors chain
 * from the no-argument form, which supplies a DefaultBureauConnector, through new MessageCodec and
 * FrameCodec instances, down to the built-in limits, so every instance is checked by the full
 * constructor.
 */
package com.braberix.headstart.spi.pc.mped400;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.auth.HmacSharedSecretProcessor;
import com.braberix.headstart.spi.pc.DefaultBureauConnector;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;

public class Mped400 implements HeadstartProtocol {
    public static final String NAME = "EFT";

    /**
     * Built-in limits used by the three shorter constructors; the timeouts and polling interval
     * are in milliseconds, so for example 20 * 1000 gives 20000 for the ACK wait.
     */
    private static final int maxDataLengthDefault = 1024;
    private static final int maxWriteAttemptsDefault = 3;
    private static final long ackTimeoutDefault = 20 * 1000; // 20 sec
    private static final long commandTimeoutDefault = 15 * 1000; // 15 sec
    private static final long pollingIntervalDefault = 1 * 1000; // 1 sec
    private static final long financialTimeoutDefault = 45 * 1000; // 45 sec


    private final BureauConnector bureauConnector;
    /**
     * Not final because openDeviceConnection replaces it on every call; it keeps the processor of
     * the most recently opened connection.
     */
    private SharedSecretProcessor sharedSecretProcessor;
    private final DataCodec messageCodec;
    private final DataCodec frameCodec;
    private final int maxDataLength;
    private final int maxWriteAttempts;
    private final long ackTimeout;
    private final long commandTimeout;
    private final long financialTimeout;
    private final long pollingInterval;

    
    /**
     * Rejects null collaborators and any count, length or duration that is zero or negative, so a
     * connection never receives a limit below 1; the int values are widened and compared against
     * 0L.
     */
    public Mped400(BureauConnector bureauConnector, DataCodec messageCodec, DataCodec frameCodec,
                   int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout, long financialTimeout, long pollingInterval) {
        Assert.notNull(bureauConnector);
        this.bureauConnector = bureauConnector;
        Assert.notNull(messageCodec);
        this.messageCodec = messageCodec;
        Assert.notNull(frameCodec);
        this.frameCodec = frameCodec;
        Assert.greater(maxWriteAttempts, 0L, "Illegal max write attempts value.");
        this.maxWriteAttempts = maxWriteAttempts;
        Assert.greater(ackTimeout, 0L, "Illegal ACK timeout value.");
        this.ackTimeout = ackTimeout;
        Assert.greater(commandTimeout, 0L, "Illegal command timeout value.");
        this.commandTimeout = commandTimeout;
        Assert.greater(financialTimeout, 0L, "Illegal financial timeout value.");
        this.financialTimeout = financialTimeout;
        Assert.greater(pollingInterval, 0L, "Illegal state polling interval value.");
        this.pollingInterval = pollingInterval;
        Assert.greater(maxDataLength, 0L, "Illegal max data length value.");
        this.maxDataLength = maxDataLength;
    }

    public Mped400(BureauConnector bureauConnector, DataCodec messageCodec, DataCodec frameCodec) {
        this(bureauConnector, messageCodec, frameCodec,
                maxDataLengthDefault,
                maxWriteAttemptsDefault,
                ackTimeoutDefault,
                commandTimeoutDefault,
                financialTimeoutDefault,
                pollingIntervalDefault);
    }

    /**
     * Uses fresh MessageCodec and FrameCodec instances, so Mped400 objects built this way do not
     * share codecs.
     */
    public Mped400(BureauConnector bureauConnector) {
        this(bureauConnector, new MessageCodec(), new FrameCodec());
    }

    public Mped400() {
        this(new DefaultBureauConnector());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, byte[] secret) {
        // A new processor is built from the caller's secret on each call, so connections opened
        // with different secrets each get their own processor.
        this.sharedSecretProcessor = new HmacSharedSecretProcessor(secret);
        Assert.notNull(sharedSecretProcessor);
        return new Mped400Connection(deviceManager, deviceDescriptor, bureauConnector, sharedSecretProcessor,
                messageCodec, frameCodec, maxDataLength, maxWriteAttempts, ackTimeout, commandTimeout,
                financialTimeout, pollingInterval);
    }
}

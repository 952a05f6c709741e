/*
 * Drives one PED over HEFT. connect() opens a device link through the device manager, wraps it in
 * a ClientConnection and runs the initialisation exchange. After that, sale() and refund() each
 * build a request and hand it to a TransactionOperation that runs the whole financial exchange.
 * The connection field and the state are shared by all calls, so connect() must succeed before a
 * transaction starts. Each transaction's outcome goes to the listener before it is returned or
 * thrown, and disconnect() closes the link and resets the state.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.InitializationRequest;
import com.braberix.headstart.heft.messages.InitializationResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.RefundRequest;
import com.braberix.headstart.heft.messages.SaleRequest;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.util.io.DataCodec;

/**
 * Connection to a PED speaking HEFT (the "EFT" protocol).
 */
public class Mped400Connection implements HeadstartDeviceConnection {
    /**
     * Only these two values are ever assigned to state, and it becomes STATE_CONNECTED only after
     * a successful initialisation.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 3;

    private final DeviceManager deviceManager;
    private final DeviceDescriptor deviceDescriptor;
    private final BureauConnector bureauConnector;
    private final SharedSecretProcessor sharedSecretProcessor;
    private final DataCodec messageCodec;
    private final DataCodec frameCodec;
    private final int maxDataLength;
    private final int maxWriteAttempts;
    private final long ackTimeout;
    private final long commandTimeout;
    private final long financialTimeout;

    /**
     * Null until the first connect(); each connect() replaces it and disconnect() closes it.
     */
    private ClientConnection connection;
    private int state = STATE_DISCONNECTED;

    public Mped400Connection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor,
            BureauConnector bureauConnector, SharedSecretProcessor sharedSecretProcessor, DataCodec messageCodec,
            DataCodec frameCodec, int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout,
            long financialTimeout, long pollingInterval) {
        this.deviceManager = deviceManager;
        this.deviceDescriptor = deviceDescriptor;
        this.bureauConnector = bureauConnector;
        this.sharedSecretProcessor = sharedSecretProcessor;
        this.messageCodec = messageCodec;
        this.frameCodec = frameCodec;
        this.maxDataLength = maxDataLength;
        this.maxWriteAttempts = maxWriteAttempts;
        this.ackTimeout = ackTimeout;
        this.commandTimeout = commandTimeout;
        this.financialTimeout = financialTimeout;
    }

    public void connect() throws HeadstartOperationException {
        // The link is created before the try block, so any failure of the initialisation exchange
        // below still reaches disconnect() and the link gets closed.
        connection = new ClientConnection(deviceManager.connect(deviceDescriptor), messageCodec, frameCodec,
                maxDataLength, maxWriteAttempts, ackTimeout, commandTimeout);
        try {
            Message response = connection.sendAndReceive(new InitializationRequest());
            // A reply of another type fails this cast with a ClassCastException, which the
            // RuntimeException branch turns into a disconnect before rethrowing.
            InitializationResponse init = (InitializationResponse) response;
            if (OperationStatus.failure(init.status)) {
                throw new HeadstartOperationException("PED initialisation failed, status " + init.status);
            }
            // Frames are sized from the buffer size the PED reports, for example 256 from the
            // simulator's device information.
            connection.setMaxFrameLength(init.deviceInfo.bufferSize);
            state = STATE_CONNECTED;
        } catch (ConnectionException e) {
            // Link errors are wrapped, while the operation and runtime exceptions below are
            // rethrown as they are; in every case the link is closed first.
            disconnect();
            throw new HeadstartOperationException("PED initialisation failed", e);
        } catch (HeadstartOperationException | RuntimeException e) {
            disconnect();
            throw e;
        }
    }

    public int getState() {
        return state;
    }

    public FinancialTransactionResult sale(int amount, String currency, boolean cardPresent,
            DeviceStateListener listener, SignatureVerifier verifier, TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {
        return execute(new SaleRequest(currency, amount, cardPresent, null, null), listener, verifier, timeoutHandler);
    }

    public FinancialTransactionResult refund(int amount, String currency, boolean cardPresent,
            DeviceStateListener listener, SignatureVerifier verifier, TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {
        return execute(new RefundRequest(currency, amount, cardPresent, null), listener, verifier, timeoutHandler);
    }

    /**
     * May run before any connect(); with no link it only resets the state.
     */
    public void disconnect() {
        if (connection != null) {
            connection.close();
        }
        state = STATE_DISCONNECTED;
    }

    private FinancialTransactionResult execute(Message request, DeviceStateListener listener,
            SignatureVerifier verifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        FinancialResponse response;
        try {
            response = new TransactionOperation(this, request, connection, bureauConnector, listener, verifier,
                    sharedSecretProcessor, timeoutHandler, financialTimeout, ackTimeout).execute();
        } catch (Exception e) {
            listener.onTransactionError(this, e);
            throw new HeadstartOperationException("Financial transaction failed", e);
        }
        listener.onTransactionCompleted(this, response.result);
        return response.result;
    }
}

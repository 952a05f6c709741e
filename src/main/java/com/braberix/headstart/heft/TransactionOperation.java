/*
 * Drives one financial transaction with the PED. It sends the initial request over the
 * ClientConnection, then keeps receiving messages and passing each one to its matching visit
 * method through accept. Each visit answers the device: it opens or closes a bureau raw
 * connection, relays bytes to and from that connection, verifies a signature, answers a
 * shared-secret challenge or reports device state. The visits share rawConnection, which a
 * ConnectRequest opens and later Send, Receive and Disconnect requests use. The loop ends when a
 * FinancialResponse fills result, and the bureau connection is closed even when an exception ends
 * the run.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.ChallengeRequest;
import com.braberix.headstart.heft.messages.ChallengeResponse;
import com.braberix.headstart.heft.messages.ConnectRequest;
import com.braberix.headstart.heft.messages.ConnectResponse;
import com.braberix.headstart.heft.messages.DisconnectRequest;
import com.braberix.headstart.heft.messages.DisconnectResponse;
import com.braberix.headstart.heft.messages.EventInfoResponse;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.IdleStateResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.ReceiveRequest;
import com.braberix.headstart.heft.messages.ReceiveResponse;
import com.braberix.headstart.heft.messages.SignatureRequiredRequest;
import com.braberix.headstart.heft.messages.SendRequest;
import com.braberix.headstart.heft.messages.SendResponse;
import com.braberix.headstart.heft.messages.SignatureRequiredResponse;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.RecoverableException;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.IOTools;
import com.braberix.util.NestedException;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

public class TransactionOperation implements EventInfoResponse.EventInfoResponseVisitor, SignatureRequiredRequest.SignatureRequiredRequestVisitor, ReceiveRequest.ReceiveRequestVisitor, ConnectRequest.ConnectRequestVisitor, SendRequest.SendRequestVisitor, DisconnectRequest.Visitor, ChallengeRequest.Visitor, FinancialResponse.Visitor, IdleStateResponse.Visitor {
    private static final String CHARSET_NAME = "UTF-8";
    public static final int MILLIS_PER_SECOND = 1000;

    private static final Logger logger = ApplicationLogger.getLogger(TransactionOperation.class.getName());

    private final HeadstartDeviceConnection deviceConnection;
    private final Message initialRequest;
    private final ClientConnection connection;
    private final BureauConnector bureauConnector;
    private final DeviceStateListener deviceStateListener;
    private final SignatureVerifier signatureVerifier;
    private final TimeoutHandler timeoutHandler;
    private final SharedSecretProcessor sharedSecretProcessor;
    /**
     * Wait in milliseconds for each receiveResponse call; the constructor rejects values that are
     * not greater than zero.
     */
    private final long timeout;

    /**
     * Stays null until a ConnectRequest succeeds; each later successful connect replaces it.
     */
    private SyncRawConnection rawConnection;
    /**
     * Null while the transaction is still running; once it is non-null, processResponses stops
     * after the current message.
     */
    private FinancialResponse result;

    public TransactionOperation(
            HeadstartDeviceConnection deviceConnection,
            Message initialRequest,
            ClientConnection connection,
            BureauConnector bureauConnector,
            DeviceStateListener deviceStateListener,
            SignatureVerifier signatureVerifier,
            SharedSecretProcessor sharedSecretProcessor,
            TimeoutHandler timeoutHandler,
            long timeout,
            long ackTimeout/*ignored*/
    ) {
        Assert.notNull(deviceConnection);
        this.deviceConnection = deviceConnection;

        Assert.notNull(initialRequest);
        this.initialRequest = initialRequest;

        Assert.notNull(connection);
        this.connection = connection;

        Assert.notNull(bureauConnector);
        this.bureauConnector = bureauConnector;

        Assert.notNull(deviceStateListener);
        this.deviceStateListener = deviceStateListener;

        Assert.notNull(signatureVerifier);
        this.signatureVerifier = signatureVerifier;

        // A null handler is replaced by the default one, so handleTimeout never calls through
        // null.
        if (null == timeoutHandler) {
            this.timeoutHandler = TimeoutHandler.DEFAULT_TIMEOUT_HANDLER;
        } else {
            this.timeoutHandler = timeoutHandler;
        }

        Assert.notNull(sharedSecretProcessor);
        this.sharedSecretProcessor = sharedSecretProcessor;

        Assert.greater(timeout, 0L, "Bad timeout value.");
        this.timeout = timeout;
    }

    /**
     * The result is cleared first so that a reused instance does not stop after its first message
     * because of an earlier run's response. Exceptions from sending, from dispatch or from a
     * timeout the handler refuses leave through the finally block, which still closes the bureau
     * connection.
     */
    public FinancialResponse execute() throws Exception {
        clearResult();
        try {
            sendInitialRequest();
            processResponses();
            return result;
        } finally {
            cleanup();
        }
    }

    /**
     * Writes a single idle-state frame straight to the PED without waiting for an acknowledgment;
     * execute keeps looping until a FinancialResponse arrives or an error ends it.
     */
    public void cancel() throws ConnectionException {
        connection.sendCancel();
        logger.log(Level.FINER, "Cancel request sent to PED");
    }

    public void visit(ConnectRequest r) throws Exception {
        try {
            // The seconds are converted to milliseconds, so a timeout of 30 s becomes 30 * 1000 =
            // 30000 ms.
            rawConnection = bureauConnector.openConnection(r.remoteAddress, r.remotePort, r.timeoutSeconds * MILLIS_PER_SECOND);
            connection.send(new ConnectResponse(OperationStatus.SUCCESS));
        } catch (BureauConnector.ConnectorException e) {
            logError("Error connecting bureau.", e);
            connection.send(new ConnectResponse(7));
        }
    }

    public void visit(DisconnectRequest r) throws Exception {
        // The bureau connection is closed before the success reply is sent; if none is open, only
        // the reply goes out.
        closeConnection();
        connection.send(new DisconnectResponse(OperationStatus.SUCCESS));
    }

    public void visit(SendRequest r) throws Exception {
        try {
            logRequest(r.data);
            writeRequest(r);
            connection.send(new SendResponse(OperationStatus.SUCCESS));
        } catch (ProcessingException e) {
            logError("Error sending bureau data.", e);
            connection.send(new SendResponse(8));
        }
    }

    public void visit(ReceiveRequest r) throws Exception {
        try {
            byte[] bytes = readBureauResponse(r);
            logResponse(bytes);
            connection.send(new ReceiveResponse(OperationStatus.SUCCESS, bytes));
        } catch (ProcessingException e) {
            logError("Error receiving bureau data.", e);
            connection.send(new ReceiveResponse(9, null));
        }
    }

    public void visit(SignatureRequiredRequest r) throws Exception {
        try {
            // A zero timeout selects the verifier overload that takes no timeout.
            if (r.timeout == 0) {
                signatureVerifier.verifySignature(deviceConnection, new String(r.data, CHARSET_NAME));
            } else {
                signatureVerifier.verifySignature(deviceConnection, new String(r.data, CHARSET_NAME), r.timeout);
            }
            connection.send(new SignatureRequiredResponse(OperationStatus.SUCCESS));
        } catch (SignatureVerificationException e) {
            connection.send(new SignatureRequiredResponse(19));
        }
    }

    public void onTransactionCancelled(IdleStateResponse m) throws FinancialTransactionCancelledException {
    }

    public void visitEventInfoResponse(EventInfoResponse r) {
        notifyDeviceState(r.state);
    }

    /**
     * Filling result is what ends the processResponses loop after this dispatch returns.
     */
    public void visit(FinancialResponse r) {
        result = r;
    }

    public void visit(ChallengeRequest r) throws Exception {
        logSharedSecretProcessing();
        try {
            SharedSecretProcessor.SecretHolder secretHolder = sharedSecretProcessor.processSharedSecret(r.randomNumberData);
            connection.send(new ChallengeResponse(OperationStatus.SUCCESS, secretHolder.nonce, secretHolder.mac));
        } catch (Exception e) {
            logError("Error shared secret processing: ", e);
            connection.send(new ChallengeResponse(3, null, null));
        }
    }

    private void clearResult() {
        result = null;
    }

    private void sendInitialRequest() throws Exception {
        connection.send(initialRequest);
    }

    /**
     * A RecoverableException from reading or dispatching drops only that message. At least one
     * message is read, and hasResult is checked after each one.
     */
    private void processResponses() throws Exception {
        do {
            Message response;
            try {
                response = readResponse();
                dispatch(response);
            } catch (RecoverableException e) {
                // try receive next response.
            }
            // The operation is not finished until the PED sends a financial response.
        } while (!hasResult());
    }

    private void cleanup() {
        closeConnection();
    }

    /**
     * Repeats the receive while the timeout handler accepts the timeout. ClientConnection keeps
     * its partly read exchange after a timeout, so the next attempt resumes that message.
     */
    private Message readResponse() throws Exception {
        while (true) {
            try {
                return connection.receiveResponse(timeout);
            } catch (ConnectionTimeoutException e) {
                handleTimeout(e);
            }
        }
    }

    private void dispatch(Message response) throws Exception {
        // The message's accept calls the visit method for its own type on this object.
        response.accept(this);
    }

    private void handleTimeout(ConnectionTimeoutException e) throws Exception {
        // When the handler returns false, the timeout is rethrown and ends execute.
        if (!timeoutHandler.handleTimeout(e)) {
            throw e;
        }
    }

    private boolean hasResult() {
        return result != null;
    }

    private void writeRequest(SendRequest request) throws ProcessingException {
        try {
            // The timeout is set before writing, so each SendRequest carries its own bureau
            // timeout.
            rawConnection.setTimeout(request.timeoutSeconds * MILLIS_PER_SECOND);
            rawConnection.write(request.data, 0, request.data.length);
            rawConnection.flush();
        } catch (Exception e) {
            throw new ProcessingException(e);
        }
    }

    private byte[] readBureauResponse(ReceiveRequest request) throws ProcessingException {
        try {
            rawConnection.setTimeout(request.timeoutSeconds * MILLIS_PER_SECOND);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Whatever IOTools.copy reads from the bureau stream, using a buffer size of 128,
            // becomes the ReceiveResponse payload.
            IOTools.copy(new SyncRawConnection.SyncRawConnectionInputStream(rawConnection), bos, 128);
            return bos.toByteArray();
        } catch (Exception e) {
            throw new ProcessingException(e);
        }
    }

    private void closeConnection() {
        // Null when no ConnectRequest has succeeded yet; in that case there is nothing to close.
        if (rawConnection != null) {
            rawConnection.close();
        }
    }

    private void notifyDeviceState(DeviceState deviceState) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "State of financial transaction changed: " + deviceState);
        }
        deviceStateListener.onDeviceState(deviceConnection, deviceState);
    }

    private void logSharedSecretProcessing() {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Shared secret processing ...");
        }
    }

    private void logResponse(byte[] bytes) {
        if (logger.isLoggable(Level.FINER)) {
            // Decodes with the platform default charset, unlike the UTF-8 used for signature data.
            logger.log(Level.FINER, "Response from bureau: " + new String(bytes));
        }
    }

    private void logRequest(byte[] bytes) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Request to bureau: " + new String(bytes));
        }
    }

    private void logError(String message, Throwable throwable) {
        if (logger.isLoggable(Level.WARNING)) {
            // Appends the throwable's string form to the message; no stack trace is logged.
            logger.log(Level.WARNING, message + throwable);
        }
    }

    /**
     * Marks bureau I/O failures so that the visit methods can answer the PED with a failure status
     * instead of throwing.
     */
    private static class ProcessingException extends NestedException {
        private ProcessingException(Throwable throwable) {
            super(throwable);
        }
    }
}

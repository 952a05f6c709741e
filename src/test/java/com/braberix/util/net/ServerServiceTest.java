package com.braberix.util.net;

import com.braberix.util.io.DataCodec;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServerServiceTest {

    static final TransportAddress BOUND = new TransportAddress("127.0.0.1", 9100);

    /**
     * Raw connection whose closed flag is the test's evidence that dispose reached the transport.
     */
    static class Raw implements TransportRawConnection {
        boolean closed;
        public TransportAddress getLocalAddress() { return BOUND; }
        public TransportAddress getRemoteAddress() { return new TransportAddress("127.0.0.1", 50000); }
        public void close() { closed = true; }
    }

    /**
     * Message connection that keeps the listener the service gives it, so the test can feed
     * messages in as if they had arrived.
     */
    static class Lines implements AsyncMessageConnection<String> {
        final Raw raw;
        MessageListener<String> listener;
        Lines(Raw raw) { this.raw = raw; }
        public void start(MessageListener<String> listener) { this.listener = listener; }
        /**
         * Closes the raw connection first, then reports the closure to the service's listener,
         * which start must have set.
         */
        public void stop() { raw.close(); listener.onConnectionClosed(this); }
        public void write(String message) { }
        public void setMessageCodec(DataCodec codec) { }
        public TransportAddress getLocalAddress() { return raw.getLocalAddress(); }
        public TransportAddress getRemoteAddress() { return raw.getRemoteAddress(); }
        public void close() { stop(); }
    }

    /**
     * Acceptor that keeps the connector listener, so the test can announce an incoming connection
     * without any network.
     */
    static class Acceptor implements AsyncConnector<TransportRawConnection> {
        ConnectorListener<TransportRawConnection> listener;
        public void start(ConnectorListener<TransportRawConnection> listener) { this.listener = listener; }
        public void stop() { }
        public void dispose() { }
        public TransportAddress getBoundAddress() { return BOUND; }
    }

    static class Echo implements ServerProtocol<String> {
        final List<String> processed = new ArrayList<String>();
        Lines created;
        /**
         * Keeps the connection it creates so the test can reach its listener; the cast needs every
         * raw connection to be a Raw.
         */
        public AsyncMessageConnection<String> createConnection(TransportRawConnection raw) { return created = new Lines((Raw) raw); }
        public void process(String message, AsyncMessageConnection<String> connection) { processed.add(message); }
        public void onConnectionIdle(AsyncMessageConnection<String> connection) { }
        /**
         * Goes through Lines.close, stop and Raw.close, one path by which the raw flag becomes
         * true.
         */
        public void close(AsyncMessageConnection<String> connection) { connection.close(); }
    }

    @Test
    void acceptsPassesMessagesAndClosesOnDispose() throws Exception {
        Acceptor acceptor = new Acceptor();
        Echo protocol = new Echo();
        ServerService<String> service = new ServerService<String>(acceptor, "test");
        service.start(protocol);
        Raw raw = new Raw();
        // service.start must already have registered its listener with the acceptor, or this field
        // is still null.
        acceptor.listener.onConnection(acceptor, raw);
        protocol.created.listener.onMessage(protocol.created, "hello");
        assertEquals(List.of("hello"), protocol.processed);
        // The connection is still open before dispose, so the later true comes from dispose.
        assertFalse(raw.closed);
        service.dispose();
        assertTrue(raw.closed);
        // The bound address is the acceptor's, printed as host:port.
        assertEquals("127.0.0.1:9100", service.getBoundAddress().toString());
    }
}

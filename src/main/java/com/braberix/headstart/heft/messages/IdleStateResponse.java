/*
 * Holds only a status: four hex digits, then a block that is ignored on read and written empty.
 * Accepting it tells the visitor the transaction was cancelled.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PED's answer to an idle state request (a transaction cancel).
 */
public class IdleStateResponse extends Message {

    public static final Class messageClass = new IdleStateResponse(0).getClass();

    public final int status;

    public IdleStateResponse(int status) {
        this.status = status;
    }

    /**
     * The visitor must implement IdleStateResponse.Visitor; its onTransactionCancelled may throw
     * FinancialTransactionCancelledException, which accept() passes on to the caller.
     */
    @Override
    public void accept(Message.Visitor visitor) throws Exception {
        ((Visitor) visitor).onTransactionCancelled(this);
    }

    @Override
    public String toString() {
        return "IdleStateResponse {status=" + status +
                "} " + super.toString();
    }

    public static interface Visitor extends Message.Visitor {
        public void onTransactionCancelled(IdleStateResponse message) throws FinancialTransactionCancelledException;
    }

    public static class IdleStateResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // The payload is consumed only to move the stream past the message.
            ByteArrayCodec.read(in);
            return new IdleStateResponse(status);
        }

        public void write(Object object, OutputStream out) throws IOException {
            IdleStateResponse message = (IdleStateResponse) object;
            IntCodec.write(message.status, out);
            // An empty block, "000000", follows the status, so status 1, for example, goes out as
            // "0001000000".
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}

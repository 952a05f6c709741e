/*
 * Carries the PED's challenge bytes as a single length-prefixed block, and dispatches the message
 * to a ChallengeRequest.Visitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PED's shared-secret challenge: random number data to be answered with a nonce and a MAC.
 */
public class ChallengeRequest extends Message {

    /**
     * Equals ChallengeRequest.class; a throwaway instance with null data is built only to obtain
     * it.
     */
    public static final Class messageClass = new ChallengeRequest(null).getClass();

    public final byte[] randomNumberData;

    public ChallengeRequest(byte[] randomNumberData) {
        this.randomNumberData = randomNumberData;
    }

    /**
     * The visitor passed in must implement ChallengeRequest.Visitor, or the cast throws
     * ClassCastException.
     */
    @Override
    public void accept(Message.Visitor visitor) throws Exception {
        ((Visitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "ChallengeRequest{randomNumberData=" + ArrayTools.toString(randomNumberData) + '}';
    }

    public static interface Visitor extends Message.Visitor {
        public void visit(ChallengeRequest request) throws Exception;
    }

    public static class ChallengeRequestCodec implements DataCodec {

        /**
         * The whole payload is the challenge, and its length comes from the six-digit prefix.
         */
        public Object read(InputStream in) throws IOException {
            return new ChallengeRequest(ByteArrayCodec.read(in));
        }

        public void write(Object object, OutputStream out) throws IOException {
            ChallengeRequest message = (ChallengeRequest) object;
            // randomNumberData must not be null here, since its length is written first.
            ByteArrayCodec.write(message.randomNumberData, out);
        }
    }
}

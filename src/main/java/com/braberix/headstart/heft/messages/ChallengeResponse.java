/*
 * Encodes the answer to a challenge as a four-digit hex status followed by one length-prefixed
 * block. That block holds the nonce and then the MAC, each written by BytesCodec, and an empty
 * block stands for an answer with neither.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BytesCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answer to a challenge: nonce and MAC, both absent when the challenge could not be processed.
 */
public class ChallengeResponse extends Message {

    /**
     * Equals ChallengeResponse.class, obtained from a throwaway instance.
     */
    public static final Class messageClass = new ChallengeResponse(0, null, null).getClass();

    public final int status;
    public final byte[] nonce;
    public final byte[] mac;

    public ChallengeResponse(int status, byte[] nonce, byte[] mac) {
        this.status = status;
        this.nonce = nonce;
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "ChallengeResponse {status=" + status +
                "} " + super.toString();
    }

    public static class ChallengeResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            byte[] bytes = ByteArrayCodec.read(in);
            // An empty block maps to a null nonce and MAC, whatever the status.
            if (bytes.length == 0) {
                return new ChallengeResponse(status, null, null);
            }
            // The nonce comes first and the MAC second, matching the order write() uses.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            byte[] nonce = BytesCodec.readBytes(bais);
            byte[] mac = BytesCodec.readBytes(bais);
            return new ChallengeResponse(status, nonce, mac);
        }

        public void write(Object object, OutputStream out) throws IOException {
            ChallengeResponse message = (ChallengeResponse) object;
            IntCodec.write(message.status, out);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A null nonce leaves the block empty, so read() gives null for both again; the MAC is
            // written only together with the nonce.
            if (message.nonce != null) {
                BytesCodec.writeBytes(message.nonce, baos);
                BytesCodec.writeBytes(message.mac, baos);
            }
            // Only the first size() bytes of the backing buffer are sent.
            ByteArrayCodec.write(baos.getBuffer(), 0, baos.size(), out);
        }
    }
}

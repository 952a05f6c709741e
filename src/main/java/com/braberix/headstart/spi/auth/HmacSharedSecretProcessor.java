/*
 * Produces an HMAC-SHA256 tag over a caller's token followed by a fresh random 32-byte nonce. It
 * returns both, so a receiver holding the same key can recompute the tag.
 */
package com.braberix.headstart.spi.auth;

import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.util.Assert;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmacSharedSecretProcessor implements SharedSecretProcessor {

  private Logger log = LoggerFactory.getLogger("com.braberix.headstart.spi.auth.LocalSharedSecretProcessor");

  private Mac mac = null;

  public HmacSharedSecretProcessor(byte[] secretKey) {
    try {
      mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));
    } catch (Exception e) {
      log.error("Error initialization of shared secret processor", e);
    }
  }

  @Override
  public SecretHolder processSharedSecret(byte[] token) throws Exception {
    // The Mac is left null if key initialization failed in the constructor, since that error is
    // only logged.
    Assert.notNull(mac);

    SecureRandom secRandom = new SecureRandom();
    byte[] nonce = new byte[32]; // 32 byte nonce
    secRandom.nextBytes(nonce);

    try {
      mac.update(token);
      mac.update(nonce);
      byte[] tag = mac.doFinal();

      return new SecretHolder(nonce, tag);
    } finally {
      // Reset in finally so a failed update never leaves token bytes in the shared Mac for the
      // next call.
      mac.reset();
    }
  }
}

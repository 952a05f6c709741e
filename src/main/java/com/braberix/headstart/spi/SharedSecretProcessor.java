/*
 * Defines how a token becomes a nonce and MAC pair held in a SecretHolder. DEFAULT is a no-op
 * implementation that returns two empty arrays, and implementations may throw.
 */
package com.braberix.headstart.spi;

public interface SharedSecretProcessor {
  public static class SecretHolder {
    public SecretHolder(byte[] nonce, byte[] mac) {
      this.nonce = nonce;
      this.mac = mac;
    }

    public byte[] nonce;
    public byte[] mac;
  }

  static class EmptySharedSecretProcessor implements SharedSecretProcessor {
    @Override
    public SecretHolder processSharedSecret(byte[] token) {
      return new SecretHolder(new byte[0], new byte[0]);
    }
  }

  public static SharedSecretProcessor DEFAULT = new EmptySharedSecretProcessor();

  SecretHolder processSharedSecret(byte[] token) throws Exception;
}

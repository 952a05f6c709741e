package com.braberix.headstart.api;

/**
 * The signature was not accepted.
 */
public class SignatureVerificationException extends Exception {
}

package com.braberix.headstart.spi;

/**
 * Error after which the operation may go on with the next message.
 */
public class RecoverableException extends ConnectionException {
}

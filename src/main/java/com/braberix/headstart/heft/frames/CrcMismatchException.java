package com.braberix.headstart.heft.frames;

import java.io.IOException;

/**
 * A message frame arrived with a CRC other than its own.
 */
public class CrcMismatchException extends IOException {
    public CrcMismatchException(MessageFrame frame) {
        super("CRC mismatch: " + frame);
    }
}

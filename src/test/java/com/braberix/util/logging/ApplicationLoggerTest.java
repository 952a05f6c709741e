/*
 * Checks that a logger from ApplicationLogger drops FINE but writes WARNING to System.err as a
 * timestamp with the caller's class and method, then the level and message.
 */
package com.braberix.util.logging;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class ApplicationLoggerTest {

    @Test
    void recordsAtOrAboveInfoAreFormattedToStandardError() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped for a capture and restored in finally, so a failed assertion
        // inside the try cannot leave later tests writing into the capture.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            Logger logger = ApplicationLogger.getLogger("test");
            assertFalse(logger.isLoggable(Level.FINE));
            logger.log(Level.FINE, "hidden");
            logger.log(Level.WARNING, "boom");
        } finally {
            System.setErr(err);
        }
        String out = captured.toString("UTF-8");
        // The pattern must match the whole output, so it also proves that the FINE record produced
        // no text.
        assertTrue(out.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d " + getClass().getName()
                + " recordsAtOrAboveInfoAreFormattedToStandardError\nWARNING: boom\\R"), out);
    }
}

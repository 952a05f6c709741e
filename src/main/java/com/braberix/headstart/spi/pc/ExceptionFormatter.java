package com.braberix.headstart.spi.pc;

/**
 * One-line text of an exception and its causes, for the logs.
 */
public class ExceptionFormatter {

    public static String format(Throwable t) {
        StringBuffer buf = new StringBuffer(String.valueOf(t));
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            buf.append(" caused by ").append(cause);
        }
        return buf.toString();
    }
}

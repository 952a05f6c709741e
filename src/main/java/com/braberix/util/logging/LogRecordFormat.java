package com.braberix.util.logging;

/**
 * Turns one LogRecord into the line that FormattingLogger prints.
 */
public interface LogRecordFormat {

    String format(LogRecord record);
}

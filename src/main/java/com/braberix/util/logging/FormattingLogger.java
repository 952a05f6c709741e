/*
 * Each record is checked against the level given at construction, then formatted and printed on
 * one line.
 */
package com.braberix.util.logging;

/**
 * Writes the records at or above its level to System.err, through the format.
 */
public class FormattingLogger implements Logger {

    private final LogRecordFormat format;
    private final Level level;

    public FormattingLogger(LogRecordFormat format, Level level) {
        this.format = format;
        this.level = level;
    }

    public boolean isLoggable(Level level) {
        // Levels compare by declaration order, so with INFO set, WARNING and INFO pass and FINE is
        // dropped.
        return level.compareTo(this.level) >= 0;
    }

    public void log(Level level, String message) {
        if (!isLoggable(level)) return;
        // Frame 0 is log itself and frame 1 is its caller, so the record names the calling class
        // and method.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        LogRecord record = new LogRecord(level, message, caller.getClassName(), caller.getMethodName(), null);
        System.err.println(format.format(record));
    }
}

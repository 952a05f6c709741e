/*
 * The date is taken when the record is built, not when it is formatted. A LogRecord is set once in
 * its constructor and has no setters.
 */
package com.braberix.util.logging;

import java.util.Date;

/**
 * One logged event: when, where from, at which level, the message and the error, if any.
 */
public class LogRecord {

    private final Date date = new Date();
    private final Level level;
    private final String message;
    private final String sourceClassName;
    private final String sourceMethodName;
    /**
     * May be null; FormattingLogger always passes null.
     */
    private final Throwable thrown;

    public LogRecord(Level level, String message, String sourceClassName, String sourceMethodName, Throwable thrown) {
        this.level = level;
        this.message = message;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.thrown = thrown;
    }

    public Date getDate() {
        return date;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public String getSourceMethodName() {
        return sourceMethodName;
    }

    public Throwable getThrown() {
        return thrown;
    }
}

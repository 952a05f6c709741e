package com.braberix.util.logging;

import com.braberix.util.StringTools;

import java.util.Date;

/**
 * A LogRecord Formatter which generates the formatted message as a multi-line string like:
 * <p/>
 * <pre>
 * yyyy-MM-dd hh:mm:ss [className] [methodName]
 * level: [message]
 * [throwable]
 * </pre>
 * <p/>
 * The className, methodName and message parts are omitted when they are not valid strings. The throwable line is
 * omitted when the record has no throwable.
 *
 * @see LogRecord
 * @see LogRecordFormat
 */
public class SimpleLogRecordFormat implements LogRecordFormat {
    public SimpleLogRecordFormat() {
        super();
    }

    /**
     * The steps must run in this order to build the layout in the class comment: date, time,
     * class, method, then a new line with level, message, and throwable.
     */
    public String format(LogRecord record) {
        StringBuffer toReturn = new StringBuffer();
        appendTimestamp(record.getDate(), toReturn);
        appendOptional(record.getSourceClassName(), toReturn);
        appendOptional(record.getSourceMethodName(), toReturn);
        appendLevel(record.getLevel(), toReturn);
        appendOptional(record.getMessage(), toReturn);
        appendThrowable(record.getThrown(), toReturn);
        return toReturn.toString();
    }

    private void appendTimestamp(Date date, StringBuffer dest) {
        dest.append(com.braberix.util.DateFormats.formatDate(date));
        // The time goes through appendOptional only to get the space that separates it from the
        // date.
        appendOptional(com.braberix.util.DateFormats.formatTime(date), dest);
    }

    private void appendLevel(Level level, StringBuffer dest) {
        // The level starts the second line and is followed by a colon. The message, if present,
        // comes after one space.
        dest.append('\n').append(level).append(':');
    }

    private void appendOptional(String optionalData, StringBuffer dest) {
        if(! StringTools.isValidString(optionalData)) return;
        dest.append(' ').append(optionalData);
    }

    private void appendThrowable(Throwable t, StringBuffer dest) {
        if(t == null) return;
        // Only the throwable's toString is written, not its stack trace.
        dest.append('\n').append(t);
    }
}

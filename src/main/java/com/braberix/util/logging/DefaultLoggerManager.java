/*
 * Hands out one shared logger for any name or class, built with SimpleLogRecordFormat and
 * Level.INFO.
 */
package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;

public class DefaultLoggerManager implements LoggerManager {

    private static Logger defaultLogger = new FormattingLogger(new SimpleLogRecordFormat(), Level.INFO);

    public Logger getLogger(String name) {
        return defaultLogger;
    }
    
    public Logger getLogger(Class clazz) {
    	return defaultLogger;
    }
}

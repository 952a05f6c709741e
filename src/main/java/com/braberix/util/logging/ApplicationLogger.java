/*
 * One static DefaultLoggerManager, made when the class loads, serves every getLogger call.
 */
package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;

/**
 * Hands out the application's loggers.
 */
public class ApplicationLogger {

    private static final LoggerManager manager = new DefaultLoggerManager();

    public static Logger getLogger(String name) {
        return manager.getLogger(name);
    }
}

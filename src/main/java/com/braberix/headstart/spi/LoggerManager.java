package com.braberix.headstart.spi;

import com.braberix.util.logging.Logger;

/**
 * Gives the logger for a name.
 */
public interface LoggerManager {

    Logger getLogger(String name);
}

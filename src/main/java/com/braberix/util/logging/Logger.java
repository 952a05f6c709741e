package com.braberix.util.logging;

/**
 * A message sink whose log may drop levels that isLoggable rejects.
 */
public interface Logger {

    boolean isLoggable(Level level);

    void log(Level level, String message);
}

package com.braberix.util.logging;

/**
 * Log levels, least severe first.
 */
public enum Level {
    FINEST, FINER, FINE, INFO, WARNING
}

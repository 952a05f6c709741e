package com.braberix.headstart.api;

/**
 * Marks an exception raised because the PED did not answer in time.
 */
public interface TimeoutException {
}

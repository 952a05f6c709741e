package com.braberix.headstart.api;

public interface TimeoutHandler {

    /**
     * Gives up at the first timeout.
     */
    TimeoutHandler DEFAULT_TIMEOUT_HANDLER = new TimeoutHandler() {
        public boolean handleTimeout(TimeoutException e) {
            return false;
        }
    };

    /**
     * @return true to keep waiting for the PED, false to give up
     */
    boolean handleTimeout(TimeoutException e);
}

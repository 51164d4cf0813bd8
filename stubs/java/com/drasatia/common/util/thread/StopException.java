package com.drasatia.common.util.thread;

/**
 * Stand-in for the maker's utility library, which cannot be had: thrown by a scheduled task to end
 * its schedule.
 */
public class StopException extends RuntimeException {

    public StopException(String pMessage) {
        super(pMessage);
    }
}

package com.drasatia.common.util.thread;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's utility library, which cannot be had: a task that logs its failures
 * instead of throwing them, so a schedule goes on, except {@link StopException}, which ends it.
 */
public abstract class SafeRunnable implements Runnable {

    protected final Logger mLogger = Logger.getLogger(getClass());

    @Override
    public void run() {
        try {
            safeRun();
        } catch (StopException e) {
            throw e;
        } catch (Exception e) {
            mLogger.error("Task failed", e);
        }
    }

    protected abstract void safeRun() throws StopException;
}

package com.drasatia.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's utility library, which cannot be had: shuts an executor down, waits
 * up to the timeout, then interrupts what still runs.
 */
public final class ExecutorUtil {

    private ExecutorUtil() {
    }

    public static void shutdown(ExecutorService pExecutor, int pTimeoutSeconds, Logger pLogger, Class<?> pOwner) {
        pExecutor.shutdown();
        try {
            if (!pExecutor.awaitTermination(pTimeoutSeconds, TimeUnit.SECONDS)) {
                pLogger.info(pOwner.getSimpleName() + ": executor did not end in " + pTimeoutSeconds
                        + " s, interrupting it");
                pExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            pExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

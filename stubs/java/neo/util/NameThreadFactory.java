package neo.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's utility library, which cannot be had: names each thread after its owner
 * class, a name and a number.
 */
public class NameThreadFactory implements ThreadFactory {

    private final String mPrefix;

    private final boolean mDaemon;

    private final AtomicInteger mCount = new AtomicInteger();

    public NameThreadFactory(Class<?> pOwner, String pName, boolean pDaemon) {
        mPrefix = pOwner.getSimpleName() + "-" + pName + "-";
        mDaemon = pDaemon;
    }

    public NameThreadFactory(Class<?> pOwner, String pName) {
        this(pOwner, pName, false);
    }

    @Override
    public Thread newThread(Runnable pRunnable) {
        Thread thread = new Thread(pRunnable, mPrefix + mCount.incrementAndGet());
        thread.setDaemon(mDaemon);
        return thread;
    }
}

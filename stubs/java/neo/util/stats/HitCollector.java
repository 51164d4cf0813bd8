package neo.util.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's statistics library, which cannot be had: counts hits and misses and
 * the milliseconds they took.
 */
public class HitCollector {

    private final String mName;

    private final AtomicLong mHits = new AtomicLong();

    private final AtomicLong mMisses = new AtomicLong();

    private final AtomicLong mTotalMillis = new AtomicLong();

    public HitCollector(String pName) {
        mName = pName;
    }

    public void hit(long pMillis) {
        hit(pMillis, true);
    }

    public void miss(long pMillis) {
        hit(pMillis, false);
    }

    public void hit(long pMillis, boolean pSuccess) {
        (pSuccess ? mHits : mMisses).incrementAndGet();
        mTotalMillis.addAndGet(pMillis);
    }

    @Override
    public String toString() {
        long count = mHits.get() + mMisses.get();
        return String.format("%s: %d hits, %d misses, %d ms in all, %d ms on average", mName, mHits.get(),
                mMisses.get(), mTotalMillis.get(), count == 0 ? 0 : mTotalMillis.get() / count);
    }
}

package neo.nursery;

import org.apache.log4j.Logger;

/**
 * Stand-in for the component container's service base class, which cannot be had: it keeps the
 * running state and offers the checks that the project's services call.
 */
public abstract class AbstractNurseryService {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private volatile boolean mRunning;

    /**
     * Runs startService(); the service counts as running only once it returned.
     */
    public void doStartService() throws Exception {
        startService();
        mRunning = true;
    }

    /**
     * The service stops counting as running before stopService() runs.
     */
    public void doStopService() throws Exception {
        mRunning = false;
        stopService();
    }

    public boolean isServiceRunning() {
        return mRunning;
    }

    protected void assertServiceRunning() {
        if (!mRunning) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not running");
        }
    }

    protected void validateNotNull(Object pObject, String pMessage) {
        validateIsTrue(pObject != null, pMessage);
    }

    protected void validateIsTrue(boolean pCondition, String pMessage) {
        if (!pCondition) {
            throw new IllegalArgumentException(pMessage);
        }
    }

    protected abstract void startService() throws Exception;

    protected abstract void stopService() throws Exception;
}

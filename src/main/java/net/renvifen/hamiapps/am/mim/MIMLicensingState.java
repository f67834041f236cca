package net.renvifen.hamiapps.am.mim;

import java.io.Serializable;

import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Shared progress record of one MIM licensing run over one or more orders. Every field access is
 * synchronized on the instance; the listener is not serialized.
 */
public class MIMLicensingState implements Serializable {

    /**
     * A fixed id keeps serialized states readable after compatible class changes.
     */
    private static final long serialVersionUID = -2471906623505829637L;

    private static final String TAG = "MIMLicensingState";

    public static enum State {
        NOT_STARTED,
        RUNNING,
        FINISHED,
    }

    public static enum Result {
        NONE,
        NO_ORDER,
        ORDER_EXPIRED,
        CANCELED,
        SUCCESS,
        FAILURE,
    }

    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;
    private String mErrorString;

    private String mLicenseData;
    private String mLicenseSignature;
    /**
     * Not serialized, so it is null after the state is restored.
     */
    private transient MIMLicenseInfo mMIMLicenseInfo;
    private int mProcessId;

    private transient MIMLicensingListener licensingListener;

    public synchronized void setLicensingListener(MIMLicensingListener listener) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setLicensingListener()");
        licensingListener = listener;
    }

    /**
     * The listener is called on each change, and on each FINISHED: the thread finishes once per
     * order. It is called outside the lock.
     */
    public void setState(State state) {
        MIMLicensingListener listener;
        synchronized (this) {
            // A repeated state is ignored, except FINISHED, which is reported every time.
            if (mState == state && state != State.FINISHED)
                return;
            mState = state;
            // The listener is read under the lock. If it is replaced after this point, the old
            // listener still gets this one call.
            listener = licensingListener;
        }
        if (listener != null)
            listener.licensingChanged(this);
    }

    public synchronized State getState() {
        return mState;
    }

    public synchronized void setResult(Result result) {
        mResult = result;
    }

    public synchronized Result getResult() {
        return mResult;
    }

    public synchronized void requestCancel() {
        // This class only records the flag; nothing here acts on it.
        mCancelFlag = true;
    }

    public synchronized boolean isCancled() {
        return mCancelFlag;
    }

    public synchronized void setErrorString(String errorString) {
        mErrorString = errorString;
    }

    public synchronized String getErrorString() {
        return mErrorString;
    }

    public synchronized void setLicesneData(String licenseData) {
        mLicenseData = licenseData;
    }

    public synchronized void setLicesneSignature(String licenseSignature) {
        mLicenseSignature = licenseSignature;
    }

    public synchronized void setMIMLicesneInfo(MIMLicenseInfo licenseInfo) {
        mMIMLicenseInfo = licenseInfo;
    }

    public synchronized MIMLicenseInfo getMIMLicesneInfo() {
        return mMIMLicenseInfo;
    }

    /** Index of the order that the last result belongs to. */
    public synchronized void setProcessId(int processId) {
        mProcessId = processId;
    }

    public synchronized int getProcessId() {
        return mProcessId;
    }
}

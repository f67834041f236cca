package net.renvifen.hamiapps.am.update;

import java.io.Serializable;

import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Shared progress record of one self-update check. Every field access is synchronized on the
 * instance; the listener is not serialized.
 */
public class UpdateAMState implements Serializable {

    /**
     * Fixing the id keeps state written by one build of this class readable by another, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 6309172537701842170L;

    private static final String TAG = "UpdateAMState";

    public static enum State {
        NOT_STARTED,
        RUNNING,
        FINISHED,
    }

    public static enum Result {
        NONE,
        SUCCESS,
        FAILURE,
        CANCELED,
        DOWNLOADED,
        NO_NEW_VERSION,
    }

    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;
    private Object mResultData;

    /**
     * Because the listener is transient, a deserialized state has none, and setState calls no one
     * until a new listener is set.
     */
    private transient UpdateAMListener updateAMListener;

    public synchronized void setUpdateAMListener(UpdateAMListener listener) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setUpdateAMListener()");
        updateAMListener = listener;
    }

    /**
     * Setting the same state again does nothing and triggers no callback. The listener is called
     * outside the lock.
     */
    public void setState(State state) {
        UpdateAMListener listener;
        synchronized (this) {
            if (mState == state)
                return;
            mState = state;
            // The listener is read under the lock, so the call goes to whichever listener was set
            // when the state changed.
            listener = updateAMListener;
        }
        if (listener != null)
            listener.updatingChanged(this);
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * Setting the result fires no callback, so set the result and its data before moving the state
     * to FINISHED if the listener is to see them.
     */
    public synchronized void setResult(Result result) {
        mResult = result;
    }

    public synchronized Result getResult() {
        return mResult;
    }

    /** A String message or the server's UpdateAMResponse. */
    public synchronized void setResultData(Object obj) {
        mResultData = obj;
    }

    public synchronized Object getResultData() {
        return mResultData;
    }

    /**
     * The flag is never cleared: once a cancel is requested, it stays requested for this check.
     */
    public synchronized void requestCancel() {
        mCancelFlag = true;
    }

    public synchronized boolean isCancled() {
        return mCancelFlag;
    }
}

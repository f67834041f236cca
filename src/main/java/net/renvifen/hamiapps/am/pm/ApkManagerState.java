/*
 * Holds the shared status of an APK scan: run state, outcome, result data and a cancel request,
 * each read and written under the object's own lock so the scanning thread and the UI side can
 * both use it. setState is the only method that notifies the registered listener, and it does so
 * only when the state changes. The result must therefore be set before the state moves to FINISHED
 * so the listener can read it.
 */
package net.renvifen.hamiapps.am.pm;

import java.io.Serializable;

import net.renvifen.hamiapps.am.utility.AMLog;

public class ApkManagerState implements Serializable {
	private static final String TAG = ApkManagerState.class.getSimpleName();
	private static final long serialVersionUID = 6335511556582921577L;

	public enum State {NOT_STARTED, RUNNING, FINISHED}
    public enum Result {NONE, CANCELED, SUCCESS, FAILURE}

    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;
    private Object mResultData;

    private ApkManagerListener mListener;

    public synchronized void setListener(ApkManagerListener listener) {
        if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "setListener()");
        }
        mListener = listener;
    }

    /**
     * The listener is copied inside the lock and called after the lock is released, so listener
     * code runs without this object's lock held; setting the same state twice calls it once.
     */
    public void setState(State newState) {
        if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "setState() in");
        }
        ApkManagerListener listener;
        synchronized (this) {
            if (mState == newState) {
                return;
            }
            mState = newState;
            listener = mListener;
        }
        if (listener != null) {
            listener.updatingApkChanged(this);
        }
        if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "setState() out");
        }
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
    	mCancelFlag = true;
	}
    
    public synchronized boolean isCancled() {
    	return mCancelFlag;
    }
    
    public synchronized void setResultData(Object obj) {
        mResultData = obj;
    }
    
    public synchronized Object getResultData() {
        return mResultData;
    }

}

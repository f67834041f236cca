/*
 * Holds the progress, outcome and payload of one package-manager job, shared between the worker
 * thread and whoever displays it. Every accessor locks on the instance, so one reader sees a
 * consistent value across threads. The registered listener is told only about state changes;
 * setting the result, data, size or cancel flag notifies no one, so those are set before the
 * matching state change.
 */
package net.renvifen.hamiapps.am.pm;

import java.io.Serializable;

import net.renvifen.hamiapps.am.utility.AMLog;

public class PackageManagerState implements Serializable {
	
	private static final String TAG = PackageManagerState.class.getSimpleName();
	private static final long serialVersionUID = -1004721206003974559L;
	
    public enum State {
        NOT_STARTED,
        RUNNING,
        RUNNING_PROGRESS,
        FINISHED
    }
    
    public enum Result {
        NONE,
        NO_LOGIN,
        CANCELED,
        SUCCESS,
        FAILURE,
        SUCCESS_GET_CACHE,
        FAILURE_NO_SUPPORT_GET_CACHE,
        SUCCESS_CLEAR_CACHE,
        FAILURE_NO_SUPPORT_CLEAR_CACHE
    }

    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;
    private Object mResultData;
    private long mTotalSize = 0;
    
    private PackageManagerListener mListener;
    public synchronized void setListener(PackageManagerListener l) {
    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "setListener()");
    	mListener = l;
    }
    
	/**
	 * The listener is read under the lock but called after the lock is released, so a listener
	 * calling back into the synchronized getters runs without this lock held. Setting the current
	 * state again returns early and fires no callback.
	 */
	public void setState(State state) {
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setState() in");
		
		PackageManagerListener listener;
		
		synchronized (this) {
			if (mState == state)
				return;
			
			mState = state;
			listener = mListener;
		}
		
		if (listener != null) {
			listener.updatingChanged(this);
		}
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setState() out");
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
	
	/**
	 * Once set, the flag is never cleared by this class.
	 */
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

	public synchronized void setTotalSize(long total_size) {
		mTotalSize = total_size;
	}
	
	public synchronized long getTotalSize() {
		return mTotalSize;
	}
}

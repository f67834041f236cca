/*
 * Shared status of an installed-app size query: run state, outcome, total byte count and a
 * per-package size map, each guarded by the object's lock. As with the APK scan state, setState
 * notifies the listener only on a real change. The size fields and result are therefore set first
 * and FINISHED is set last.
 */
package net.renvifen.hamiapps.am.pm;

import java.io.Serializable;
import java.util.HashMap;

import net.renvifen.hamiapps.am.utility.AMLog;

public class AppSizeGetState implements Serializable {
	private static final String TAG = AppSizeGetState.class.getSimpleName();
	private static final long serialVersionUID = 3904585415248784639L;
	
	public enum State {NOT_STARTED, RUNNING, FINISHED}
    public enum Result {NONE, CANCELED, SUCCESS_GET_APPS_DATA, FAILURE_NO_SUPPORT_GET_APPS_DATA}

    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;
    /**
     * Sum of code plus data bytes across the packages that reported; stays 0 until the query
     * publishes it.
     */
    private long mTotalSize = 0;
    /**
     * Maps each package name to that package's code plus data bytes; setSizeMap replaces the whole
     * map rather than merging into it.
     */
    private HashMap<String, Long> mSizeMap = new HashMap<String, Long>();

    private AppSizeGetListener mListener;

    public synchronized void setListener(AppSizeGetListener listener) {
        if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "setListener()");
        }
        mListener = listener;
    }

    /**
     * Returns early when the state is unchanged, so no duplicate callback fires; the listener runs
     * outside the lock.
     */
    public void setState(State newState) {
        if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "setState() in");
        }
        AppSizeGetListener listener;
        synchronized (this) {
            if (mState == newState) {
                return;
            }
            mState = newState;
            listener = mListener;
        }
        if (listener != null) {
            listener.updatingAppSizeChanged(this);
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
    
    public synchronized void setTotalSize(long size) {
        mTotalSize = size;
    }
    
    public synchronized long getTotalSize() {
        return mTotalSize;
    }
    
    public synchronized void setSizeMap(HashMap<String, Long> map) {
        mSizeMap = map;
    }
    
    public synchronized HashMap<String, Long> getSizeMap() {
        return mSizeMap;
    }

}

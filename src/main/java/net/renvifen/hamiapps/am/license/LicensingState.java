/*
 * Holds the shared record of one licensing run: its progress state, outcome, error text, cancel
 * request, and license data and signature. Every accessor locks the object. Only setState notifies
 * the registered listener, and only when the state actually changes, so the result, error and
 * license fields should be set before the state change that announces them.
 */
package net.renvifen.hamiapps.am.license;

import java.io.Serializable;

import net.renvifen.hamiapps.am.utility.AMLog;

public class LicensingState implements Serializable {
    
    private static final long serialVersionUID = 3775608282106011787L;

    private static final String TAG = "LicensingState";
    
    public static enum State {
        NOT_STARTED,
        RUNNING,
        FINISHED,
    }
    
    public static enum Result {
        NONE,
        
        NO_LOGIN,
        NO_ORDER,
        ORDER_EXPIRED,
        CANCELED,
        SUCCESS,
        
        FAILURE,
    }
    
    /**
     * Set by requestCancel and never cleared here; the running work must poll isCancled, since
     * cancelling neither changes the state nor notifies the listener.
     */
    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;        
    private String mErrorString;
    
    private String mLicenseData;
    private String mLicenseSignature;
    
    private LicensingListener licensingListener;
    
    public synchronized void setLicensingListener(LicensingListener listener) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "setLicensingListener()");
        licensingListener = listener;
    }
    
    /**
     * The compare-and-set and the listener copy happen under the lock, but the callback runs
     * outside it, so a slow listener does not block other threads' getters; it receives this
     * object and reads the other fields through the getters.
     */
    public void setState(State state) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "setState() in");
        LicensingListener listener;
        synchronized(this) {
            if(mState == state)
                return;
            mState = state;
            listener = licensingListener;
        }
        if(listener != null)
            listener.licensingChanged(this);
        
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "setState() out");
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
    
    public synchronized void setErrorString(String errorString) {
        mErrorString = errorString;
    }
    
    public synchronized String getErrorString() {
        return mErrorString;
    }
    
    public synchronized void setLicesneData(String licenseData) {
        mLicenseData = licenseData;
    }
    
    public synchronized String getLicenseData() {
        return mLicenseData;
    }
    
    public synchronized void setLicesneSignature(String licenseSignature) {
        mLicenseSignature = licenseSignature;
    }
    
    public synchronized String getLicenseSignature() {
        return mLicenseSignature;
    }
}

package net.renvifen.hamiapps.am.feedback;

import net.renvifen.hamiapps.am.utility.AMLog;

public class FeedbackInfo {
	private static final String TAG = "FeedbackInfo";

	/**
     * The ID in the database for this feedback
     */
    public int mId;

	/**
     * The type of this feedback
     */
	public int mType;

	/**
     * The client can feedback this URL
     */
	public String mURL;

	/**
     * The User-Agent header that goes out on our behalf
     */
	public String mUserAgent;
	
	/**
     * The result of this feedback request
     */
	public byte[] mData;
	
	/**
     * The status component for this feedback
     */
    public int mStatus;
    
    /**
     * The failure count component for this feedback
     */
    public int mFailureCount;
    
    /**
     * The time this feedback data was last modified
     */
    public long mLastModifiedTime;

    /**
     * The time when this feedback data was created
     */
    public long mCreateTime;
    
    /**
     * Copies each field as given, with no checks; data may be null.
     */
    public FeedbackInfo(int id, int type, String URL, String user_agent, 
    		byte[] data, int status, int failure_count, 
    		long last_modified_time, long create_time) {
    	
    	mId = id;
    	mType = type;
    	mURL = URL;
    	mUserAgent = user_agent;
    	mData = data;
    	mStatus = status;
    	mFailureCount = failure_count;
    	mLastModifiedTime = last_modified_time;
    	mCreateTime = create_time;
    }
    
    /**
     * Both branches give the same result, so the failure count does not change the delay:
     * last-modified 0 with the 60000 ms delay gives 60000.
     */
    public long retryTime() {

    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "retryTime()");
    	
    	long time = 0;
    	
        if (mFailureCount == 0) {
        	
            time = mLastModifiedTime /* last_modify */ + Constants.RETRY_FIRST_DELAY;
            
        } else {
        	
        	time = mLastModifiedTime /* last_modify */ + Constants.RETRY_FIRST_DELAY;
        }
        
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "time=" + time);
        
        return time;
    }

	/**
	 * Returns whether this feedback is ready to start
	 */
    public boolean isReadyToStart(long now) {
    	
    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "isReadyToStart()");

        boolean result = false;

        if (mStatus == Feedback.Status.NEW) {
            result = true;
        } else if (mStatus == Feedback.Status.PENDING) {
            result = true;
        } else if (mStatus == Feedback.Status.SENDING) {
            // feedback thread is still running
            return true;
        } else if (mStatus == Feedback.Status.FAILURE && retryTime() < now) {
            result = true;
        } else {
            // feedback successful, weird client
        }

        if (Constants.LOG_DEBUG) AMLog.d(TAG, "result=" + result);

        return result;
    }

    /**
	 * Returns whether this feedback is ready to retry
	 */
    public boolean isReadyToRetry(long now) {

    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "isReadyToRetry():status=" + mStatus);
    	
        boolean result = false;

        if (mStatus == Feedback.Status.NEW) {
            result = true;
        } else if (mStatus == Feedback.Status.PENDING) {
            result = true;
        } else if ((mStatus == Feedback.Status.FAILURE) && (retryTime() <= now)) {
            result = true;
        }

        if (Constants.LOG_DEBUG) AMLog.d(TAG, "result=" + result);

        return result;
    }

    /**
	 * Returns whether this feedback is completed
	 */
    public boolean isCompleted() {
    	
    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "isCompleted()");

        boolean result = false;

        if (mStatus == Feedback.Status.SUCCESS) {
        	result = true;
        }
        
        if (mStatus == Feedback.Status.CANCELED) {
        	result = true;
        }

        if (Constants.LOG_DEBUG) AMLog.d(TAG, "result=" + result);

        return result;
    }
    
}

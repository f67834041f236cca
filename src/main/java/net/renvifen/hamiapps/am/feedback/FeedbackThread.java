/*
 * Sends one feedback entry on its own background thread while holding a partial wake lock, then
 * writes the result to the entry's provider row. Each send is an HTTP GET to the entry's URL.
 * Install notifications also get basic auth for the URL's host and port, and their body is parsed
 * by InstallNotifyResponse. For running logs the trimmed body is the result code, and any other
 * type is marked SUCCESS without a request.
 */
package net.renvifen.hamiapps.am.feedback;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;

import java.io.IOException;
import java.net.URL;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Sends one feedback request over HTTP and stores the outcome in its provider row. The status
 * starts at FAILURE, the retry status, so any exception or non-OK answer counts as a failure.
 */
public class FeedbackThread extends Thread {
	
	private static final String TAG = "FeedbackThread";
	
    private Context mContext;
    /**
     * The same object the service keeps in its list; this thread only reads its fields.
     */
    private FeedbackInfo mInfo;

    public FeedbackThread(Context context, FeedbackInfo info) {
        mContext = context;
        mInfo = info;
    }
    
    @Override
    public void run() {
    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "run()");
    	
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        int finalStatus = Feedback.Status.FAILURE;
        PowerManager.WakeLock wakeLock = null;
        
        // Created before the try, so finally closes it whatever happens later.
        HTTPClient httpClient = HTTPClient.newInstance(mInfo.mUserAgent);
        
        try {
        	PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running during the request even if the screen
            // turns off; finally releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            
        	if (mInfo.mType == Feedback.Type.INSTALL_NOTIFY) {
        		if(Constants.LOG_DEBUG) AMLog.d(TAG,"INSTALL_NOTIFY");
        		if(Constants.LOG_DEBUG) AMLog.d(TAG,"url="+mInfo.mURL);
        		
        		URL url = new URL(mInfo.mURL);

        		String host = url.getHost();
        		// URL.getPort returns -1 when the URL names no port, so the scheme's default is
        		// used; for example, an http URL without a port gives 80.
        		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        		
        		// For mall server.
        		if (host != null && host.length() > 0 && port > 0) {
                    // Credentials are decrypted from constants on each send and set for this host
                    // and port only.
                    httpClient.setBaseAuth(host, port, 
                            DESEncryption.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_USER_NAME), 
                            DESEncryption.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_PASSWORD));   
        		}
	            
	            HttpGet request = new HttpGet(mInfo.mURL);
	            HttpResponse response = httpClient.execute(request);
	            if(Constants.LOG_DEBUG) AMLog.d(TAG,"statusCode="+response.getStatusLine().getStatusCode());
	            // Any HTTP status other than 200 leaves finalStatus at FAILURE.
	            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	            	
	            	String responseData = EntityUtils.toString(response.getEntity());
	            	// An empty or null body leaves finalStatus at FAILURE, so it is retried.
	            	if(null != responseData && responseData.length() > 0){
		            	if(Constants.LOG_DEBUG) AMLog.d(TAG,"responseData="+responseData);
		            	InstallNotifyResponse resp = new InstallNotifyResponse();
		            	resp.parse(responseData);
		            	
		            	if(Constants.LOG_DEBUG) AMLog.d(TAG,"resultCode="+resp.getResultCode());
		            	if(Constants.LOG_DEBUG) AMLog.d(TAG,"needRetry="+resp.needRetry());
		            	
		            	// Only a parsed response decides between retry (FAILURE) and done (SUCCESS).
		            	finalStatus = resp.needRetry()?Feedback.Status.FAILURE:Feedback.Status.SUCCESS;
	            	}
	            }
            }
        	else if (mInfo.mType == Feedback.Type.RUNNING_LOG) {
        		if(Constants.LOG_DEBUG) AMLog.d(TAG,"RUNNING_LOG");
        		if(Constants.LOG_DEBUG) AMLog.d(TAG,"url="+mInfo.mURL);
        		
        		HttpGet request = new HttpGet(mInfo.mURL);
                HttpResponse response = httpClient.execute(request);
                if(Constants.LOG_DEBUG) AMLog.d(TAG,"statusCode="+response.getStatusLine().getStatusCode());
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

	            	String responseData = EntityUtils.toString(response.getEntity());
	            	if(null != responseData && responseData.length() > 0){
	            		if(Constants.LOG_DEBUG) AMLog.d(TAG,"responseData="+responseData);
	            		RunningLogResponse resp = new RunningLogResponse();
	            		// For a running log the trimmed body itself is the result code.
	            		resp.mResultCode = responseData.trim();
		            	finalStatus = resp.needRetry()?Feedback.Status.FAILURE:Feedback.Status.SUCCESS;
	            	}
	            }
        	}
        	else {
        		// Types other than the two above are never sent and are recorded as SUCCESS, so
        		// they are not retried.
        		finalStatus = Feedback.Status.SUCCESS;
        	}
            
        } catch (ClientProtocolException e) {
        	if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
        } catch (IOException e) {
        	if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
        } catch (Exception e) {
            if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (httpClient != null) {
            	httpClient.close();
            }
            // Runs in finally so the row always leaves SENDING, even after an exception; the
            // write triggers the service's observer.
            notifyThroughDatabase(finalStatus, System.currentTimeMillis());
        }
    }

    
    /**
     * Writes status and time; only a FAILURE increments failure_count, based on the
     * count loaded when this thread was created.
     */
    private void notifyThroughDatabase(int finalStatus,long now){
    	if(Constants.LOG_DEBUG) AMLog.d(TAG,"notifyThroughDatabase():status="+finalStatus);
    	
        ContentValues values = new ContentValues();
        values.put("status", finalStatus);
        values.put("last_modified_time", now);
    	if (finalStatus == Feedback.Status.FAILURE) {
    		// Example: a row loaded with failure_count 2 that fails is written as 3; the service
    		// cancels a row once its count reaches MAX_FAILURE_COUNT.
    		values.put("failure_count", mInfo.mFailureCount + 1);
    	}
        // Only the row with this entry's id is updated, addressed by its row URI.
        mContext.getContentResolver().update(ContentUris.withAppendedId(Feedback.CONTENT_URI, mInfo.mId), values, null, null);
        
    }
}

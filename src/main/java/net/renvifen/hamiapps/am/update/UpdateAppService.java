/*
 * Runs a background check for newer versions of installed apps whenever the service gets a start
 * request. onStart calls update, which raises a pending flag and starts a single UpdateThread.
 * That thread loops while the flag is set, queries the server, records which installed packages
 * are outdated, and posts or cancels a notification. When no request is pending, it schedules a
 * retry alarm, stops the service and exits. Clients bound through the stub register callbacks,
 * which the main-thread handler notifies after some of those checks.
 */
package net.renvifen.hamiapps.am.update;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import java.net.URL;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class UpdateAppService extends Service {
	private static final String TAG = "UpdateAppService";
	private static final int FINISHED_MSG = 1;
	
	/**
	 * Set by update() and cleared by the thread before each check, with both sides holding the
	 * service's monitor. A start that arrives mid-check therefore makes the thread run another
	 * pass instead of exiting.
	 */
	private boolean mPendingUpdate;
	/**
	 * The running worker, or null once it has decided to exit; update() starts a new thread only
	 * when this is null.
	 */
	private UpdateThread mUpdateThread;
	/**
	 * Created in onCreate and killed in onDestroy. Every register, unregister and broadcast locks
	 * on it, so beginBroadcast and finishBroadcast never overlap with another broadcast or with a
	 * registration change.
	 */
	private RemoteCallbackList<IUpdateAppServiceCallback> mCallbacks;
    /**
     * Created on the thread that constructs the service, so FINISHED_MSG sent from the worker is
     * handled there rather than on the worker.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHED_MSG:
                	synchronized (mCallbacks) {
            			final int N = mCallbacks.beginBroadcast();
            			for (int i = 0; i < N; i++) {
            				// A RemoteException from one client is logged and the loop moves on to
            				// the remaining clients.
            				try {
            					IUpdateAppServiceCallback callback = mCallbacks.getBroadcastItem(i);
            					callback.notifyResult();
            				} catch (RemoteException e) {
            					if (Constants.LOG_ERROR) {
            						AMLog.e(TAG, e.toString());
            					}
            				}
            			}
            			mCallbacks.finishBroadcast();
            		}
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

	/**
	 * Binder returned by onBind; it only adds and removes callbacks, and null callbacks are
	 * ignored.
	 */
	private IUpdateAppService.Stub mBinder = new IUpdateAppService.Stub() {
		private static final String TAG = "IRemoteService.Stub";

		public void registerCallback(IUpdateAppServiceCallback cb) {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "registerCallback()");
			}

			if (cb != null) {
				synchronized (mCallbacks) {
					mCallbacks.register(cb);
				}
			}
		}

		public void unregisterCallback(IUpdateAppServiceCallback cb) {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "unregisterCallback()");
			}

			if (cb != null) {
				synchronized (mCallbacks) {
					mCallbacks.unregister(cb);
				}
			}
		}
	};
	
	/**
	 * Background worker; update() keeps at most one alive through mUpdateThread.
	 */
	private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Update Service");
        }

        public void run() {
            if (Constants.LOG_DEBUG) {
            	AMLog.d(TAG, "UpdateThread.run()");
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Long.MAX_VALUE means no retry delay has been chosen, and if the loop exits with it
            // unchanged no alarm is set. Each pass overwrites it, so only the delay from the last
            // pass is scheduled.
            long wakeUp = Long.MAX_VALUE;
            while (true) {
                synchronized (UpdateAppService.this) {
                    // A second worker replacing this one would break the handoff with update(), so
                    // this fails at once.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in FeedbackService");
                    }
                    if (!mPendingUpdate) {
                        if (Constants.LOG_DEBUG) {
                        	AMLog.d(TAG, "mPendingUpdate is false");
                        }
                        // Cleared under the same lock update() uses, so a later start request
                        // creates a fresh thread instead of counting on this one.
                        mUpdateThread = null;
                        
                        if (wakeUp != Long.MAX_VALUE) {
                            // Retries are scheduled only while the user's update notification
                            // setting is on.
                            if (SettingsUtility.isUpdateNotify(UpdateAppService.this)) { 
                                if (Constants.LOG_DEBUG) {
                                	AMLog.d(TAG,"wakeUP is "+wakeUp);
                                }
                                AlarmManager alarms = (AlarmManager)
                                        getSystemService(Context.ALARM_SERVICE);
                                if (alarms == null) {
                                    if (Constants.LOG_ERROR) {
                                    	AMLog.e(TAG, "couldn't get alarm manager");
                                    }
                                } else {
                                    if (Constants.LOG_VERBOSE) {
                                    	AMLog.v(TAG, "scheduling retry in " + wakeUp + "ms");
                                    }

                                    // The alarm uses elapsed realtime, so wall clock changes don't
                                    // move it. The same value is stored so the next run can tell
                                    // how soon a check is due.
                                    long nextCheckTime = SystemClock.elapsedRealtime() + wakeUp;
                                    
                                    Intent alarmIntent = new Intent(Constants.ACTION_UPDATE_APP_RETRY);
                                    alarmIntent.setClassName("net.renvifen.hamiapps.am",UpdateReceiver.class.getName());
                                    // Broadcasts the retry action to UpdateReceiver; FLAG_ONE_SHOT
                                    // lets this pending intent be sent only once.
                                    PendingIntent pending = PendingIntent.getBroadcast(UpdateAppService.this, 0,
                                    		alarmIntent,
                                            PendingIntent.FLAG_ONE_SHOT);
                                    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            nextCheckTime, pending);
                                    
                                    UpdateUtility.setNextUpdateAppTime(UpdateAppService.this,nextCheckTime);
                                }
                            }
                        }

                        // Stops the service only after mUpdateThread was cleared under the lock;
                        // the return ends this thread.
                        stopSelf();
                        return;
                    }
                    // The flag is cleared before the unlocked network work, so a request that
                    // arrives during it is seen on the next pass.
                    mPendingUpdate = false;
                }

                long start = SystemClock.elapsedRealtime();
                long nextCheckTime = UpdateUtility.getNextUpdateAppTime(UpdateAppService.this);
                if(Constants.LOG_DEBUG){
                    AMLog.d(TAG, "nextCheckTime="+nextCheckTime);
                }
                // A check runs only when the stored time has passed or lies more than one success
                // interval ahead, which treats a far-future value as stale. Otherwise the
                // remaining time becomes the retry delay. For example, a time 600000 ms ahead that
                // is within the interval makes wakeUp 600000, and the loop exits on the next pass
                // unless a new request is pending.
                if((nextCheckTime-start) <=0 || ((nextCheckTime-start) > Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL)){
                    // With no network, or while roaming, no request is made and the next try waits
                    // a full success interval.
                    if(PlatformUtility.isNetworkAvailable(UpdateAppService.this) && (!PlatformUtility.isNetworkRoaming(UpdateAppService.this))){
                        String imei = PlatformUtility.getIMEI(UpdateAppService.this);
                        if(imei!=null && imei.length() > 0){
                            UserInfo userInfo = UserUtility.getUserInfo(UpdateAppService.this);
                            // A request needs a non-empty IMEI and a stored user that passes
                            // validation and has a non-empty id.
                            if(userInfo!=null && UserUtility.checkValid(UpdateAppService.this,userInfo)&& (userInfo.mId!=null && userInfo.mId.length() >0)){
                                String userId = userInfo.mId;

                                HTTPClient httpClient = HTTPClient.newInstance(AMUtility.getUserAgent(UpdateAppService.this));
                                // The partial wake lock keeps the CPU running during the request.
                                // The finally block releases it and closes the client on every
                                // exit from the try, including the continue statements.
                                WakeLock wakeLock = null;
                                try{
                                    PowerManager pm = (PowerManager) UpdateAppService.this.getSystemService(Context.POWER_SERVICE);
                                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                                    wakeLock.acquire();
                                    
                                    URL url = new URL(Constants.UPDATE_APP_URL);
                                    String host = url.getHost();
                                    int port;
                                    // getPort returns -1 when the URL names no port, so the
                                    // scheme's default port is used for the basic-auth scope.
                                    if (url.getPort() == -1) {
                                        port = url.getDefaultPort();
                                    }else{
                                    	port = url.getPort(); 
                                    }
                                    if(host!=null && host.length() > 0 && port > 0){
                                        // Basic-auth credentials are decrypted from constants and
                                        // bound to this host and port only.
                                        httpClient.setBaseAuth(host,port, DESEncryption.decrypt(Constants.USER_SOFT_BASIC_WWW_AUTH_USER_NAME), DESEncryption.decrypt(Constants.USER_SOFT_BASIC_WWW_AUTH_PASSWORD));
                                    }
                                    
                                    // The query parameters are appended to the constant URL with
                                    // no separator added here.
                                    HttpGet httpget = new HttpGet(Constants.UPDATE_APP_URL + "userID="+userId + "&IMEI=" + imei);
                                    HttpResponse httpResponse = httpClient.execute(httpget);
                                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                                    if(statusCode == HttpStatus.SC_OK){
                                        String responseData = EntityUtils.toString(httpResponse.getEntity());
                                        if(Constants.LOG_DEBUG){
                                            AMLog.d(TAG, "responseData="+responseData);
                                        }
                                        if(responseData!=null && responseData.length() >0){
                                            UpdateAppResponse updateAppResponse = new UpdateAppResponse();
                                            updateAppResponse.parse(responseData);
                                            ArrayList<AppInfo> appInfos = updateAppResponse.getAppInfos();
                                            if(Constants.LOG_DEBUG){
                                                AMLog.d(TAG, "appInfo count="+appInfos.size());
                                            }
                                            
                                            int updateCount = 0;
                                            String appsInfo = "";
                                            // A package counts as outdated only when it is
                                            // installed with a positive version lower than the
                                            // server's. For example, installed version 3 against
                                            // server version 5 adds one to updateCount and appends
                                            // the package name followed by ",3;" to appsInfo.
                                            for (int i = 0; i < appInfos.size(); i++) {
												AppInfo appInfo = appInfos.get(i);
												int version = PlatformUtility.isPackageAlreadyInstalled(UpdateAppService.this,appInfo.mPackageName);
												if(version > 0 && version < appInfo.mVersion){
													updateCount++;
													appsInfo += appInfo.mPackageName + "," + Integer.toString(version) + ";";
												}
											}
                                            
                                            // Stored even when empty, so a check that finds
                                            // nothing outdated replaces the previous list.
                                            SettingsUtility.setUpdateAppsInfo(UpdateAppService.this,appsInfo);
                                            
                                            // A successful parse waits a full success interval,
                                            // whether or not a notification follows.
                                            wakeUp = Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL;
                                            if(updateCount > 0){
                                                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                
                                                // Tapping the notification broadcasts the open
                                                // action to UpdateReceiver, and dismissing it
                                                // broadcasts the hide action.
                                                Notification notif = new Notification();
                                                notif.icon = R.drawable.warning;
                                                
                                                Intent notificationIntent = new Intent(Constants.ACTION_UPDATE_APP_OPEN);
                                                String tickerText = getString(R.string.update_app_mall_name);
                                                String contentText = "";
                                                if(updateCount == 1){
                                                    contentText = getString(R.string.update_app_new_version_text);
                                                }else{
                                                    // With more than one update, the count fills the
                                                    // format argument of the plural string.
                                                    contentText = getString(R.string.update_app_new_version_text_2,updateCount);
                                                }

                                                notificationIntent.setClassName(getPackageName(),
                                                        UpdateReceiver.class.getName());
                                                notificationIntent.setData(null);
                                                
                                                notif.setLatestEventInfo(UpdateAppService.this, tickerText, contentText, PendingIntent.getBroadcast(UpdateAppService.this, 0, notificationIntent,0));
                                                
                                                Intent delIntent = new Intent(Constants.ACTION_UPDATE_APP_HIDE);
                                                delIntent.setClassName(getPackageName(),
                                                		UpdateReceiver.class.getName());
                                                delIntent.setData(null);
                                                notif.deleteIntent = PendingIntent.getBroadcast(UpdateAppService.this, 0, delIntent,0);
                                                
                                                notif.when = System.currentTimeMillis();

                                                // A fixed id makes each new result replace the
                                                // earlier notification instead of adding another.
                                                nm.notify(Constants.NOTIFICATION_APP_NEW_VERSION_ID,notif);
                                                
                                            }else{
                                                // With nothing outdated, any earlier notification is
                                                // cancelled. The continue skips the callback
                                                // broadcast below, though the finally block still
                                                // runs.
                                                UpdateUtility.cancelAppNewVersionNotification(UpdateAppService.this);
                                                continue;
                                            }
                                            
                                        }else{
                                            // An empty body counts as failure. The next check time
                                            // is stored directly as start plus the failure
                                            // interval, and the failure delay is used for the
                                            // alarm.
                                            nextCheckTime = start+Constants.UPDATE_APP_FAILURE_NEXT_INTERVAL;
                                            UpdateUtility.setNextUpdateAppTime(UpdateAppService.this,nextCheckTime);
                                            wakeUp = Constants.UPDATE_APP_FAILURE_NEXT_INTERVAL;
                                            continue;
                                        }
                                    }else{
                                        // A non-200 status retries after the failure interval,
                                        // without storing a next time and without notifying
                                        // callbacks.
                                        wakeUp = Constants.UPDATE_APP_FAILURE_NEXT_INTERVAL;
                                        continue;
                                    }
                                } catch(Exception e) {
                                    if (Constants.LOG_ERROR) {
                                    	AMLog.e(TAG, e.toString());
                                    }
                                    
                                    // Any exception from the network or parsing also leads to a
                                    // failure-interval retry. Unlike the continue paths, it still
                                    // reaches the callback broadcast.
                                    wakeUp = Constants.UPDATE_APP_FAILURE_NEXT_INTERVAL;
                                } finally {
                                    if(wakeLock!=null){
                                        wakeLock.release();
                                    }
                                
                                    if(httpClient!=null)
                                        httpClient.close();
                                }
                                // Reached only after a notification was posted or an exception was
                                // caught; the handler relays the result to callbacks on its own
                                // thread.
                                mHandler.sendEmptyMessage(FINISHED_MSG);
                            }else{
                                // A stored user that fails validation or has no id is removed, and
                                // the next try waits a success interval.
                                UserUtility.removeUser(UpdateAppService.this);
                                wakeUp = Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL;
                            }
                        }else{
                            wakeUp = Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL;
                        }
                    }else{
                        wakeUp = Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL;
                    }
                }else{
                    wakeUp = (nextCheckTime-start);
                }
            }
        }
    }
	
	/**
	 * Called for each start request. It always sets the pending flag but starts a thread only when
	 * none is running, so repeated starts during a check collapse into one extra pass.
	 */
	private void update() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "update()");
		}

		synchronized (this) {
			mPendingUpdate = true;

			if (mUpdateThread == null) {
				// fire up the updater thread to start the update process
				mUpdateThread = new UpdateThread();
				mUpdateThread.start();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onBind()");
		}

		// Only an intent whose action equals the interface's class name gets the binder; any other
		// bind gets null.
		if (IUpdateAppService.class.getName().equals(intent.getAction())) {
			return mBinder;
		}

		return null;
	}

	@Override
	public void onCreate() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onCreate()");
		}

		super.onCreate();
		
		// Must exist before any binder call or handler message, since both lock on it.
		mCallbacks = new RemoteCallbackList<IUpdateAppServiceCallback>();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onStart()");
		}

		super.onStart(intent, startId);
		
		UpdateAppService.this.update();
	}

	
	public void onDestroy() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onDestroy()");
		}
		
		// Unregisters every callback so no later broadcast reaches clients.
		mCallbacks.kill();
		
		super.onDestroy();
	}
}

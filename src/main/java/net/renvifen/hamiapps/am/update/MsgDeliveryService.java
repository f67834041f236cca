/*
 * Runs a background worker that fetches pushed messages from a server, posts them as status-bar
 * notifications, and then schedules its own next run through an alarm. Each start request calls
 * update(), which sets a pending flag under the service's lock and starts an UpdateThread only if
 * none is running. The thread clears that flag at the top of each pass, so start requests that
 * arrive while it is busy cause one more pass rather than a second thread. A pass may wait out a
 * stored next-check time, back off when offline or roaming, or query the server with the user id
 * and IMEI and build notifications filtered by which packages are installed. When no request is
 * pending, the thread sets an elapsed-realtime wakeup alarm for the last chosen delay, records
 * that time and stops the service.
 */
package net.renvifen.hamiapps.am.update;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class MsgDeliveryService extends Service {
	
	/**
	 * Used as the log tag and as the name of the partial wake lock taken around each fetch.
	 */
	private static final String TAG = MsgDeliveryService.class.getSimpleName();

	/**
	 * The single running worker, or null when none runs; it is read and written only while holding
	 * the service's monitor, which is what keeps update() and the worker's exit path from racing.
	 */
	private UpdateThread mUpdateThread;
	/**
	 * Set by every update() call and cleared by the worker at the start of each pass; the worker
	 * exits only when it finds this false under the lock.
	 */
	private boolean mPendingUpdate;
	
	/**
	 * The flag is set inside the same lock as the thread check, so a worker that is about to exit
	 * either sees the new request or has already nulled mUpdateThread, in which case a fresh
	 * thread is started here.
	 */
	private void update() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "update()");
		}
		
		synchronized (this) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				mUpdateThread = new UpdateThread();
				mUpdateThread.start();
			}
		}
	}
	
	/**
	 * Binding is refused; the service is driven only through start requests.
	 */
	@Override
    public IBinder onBind(Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onBind()");
		}
    	throw new UnsupportedOperationException();
    }

	@Override
    public void onCreate() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onCreate()");
		}		
		super.onCreate();
    }

	/**
	 * Every start request, whatever its intent, triggers at least one more worker pass.
	 */
	@Override
    public void onStart(Intent intent, int startId) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onStart()");
		}		
		super.onStart(intent, startId);
		update();
    }
	
    public void onDestroy() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onDestroy()");
		}		
    	super.onDestroy();
    }	
    
    /**
     * Worker that runs passes until no request is pending; it does its network and bitmap work
     * outside the service lock.
     */
    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Update Service");
        }

        public void run() {
        	if (Constants.LOG_DEBUG) {
    			AMLog.d(TAG, "UpdateThread.run()");
    		}
            // Background priority keeps network, parsing and bitmap decoding from competing with
            // foreground threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);            
            
            // Delay in milliseconds for the follow-up alarm; Long.MAX_VALUE means none has been
            // chosen yet, and every branch of a pass below sets it before looping.
            long wakeUp = Long.MAX_VALUE;
            
            for (;;) {
                synchronized (MsgDeliveryService.this) {
                	
                    // Only the thread recorded in mUpdateThread may run passes, so a second worker
                    // is treated as a broken invariant and fails immediately.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in FeedbackService");
                    }
                    
                    // Exit path: nulling mUpdateThread while still holding the lock lets the next
                    // update() start a new worker.
                    if (!mPendingUpdate) {
                    	
                    	if (Constants.LOG_DEBUG) {
                			AMLog.d(TAG, "mPendingUpdate is false");
                		}	
                    	
                        mUpdateThread = null;
                        
                        // A follow-up alarm is set only if a delay was chosen and either message
                        // delivery or the small widget is enabled; otherwise the service stops
                        // with nothing scheduled.
                        if (wakeUp != Long.MAX_VALUE && (SettingsUtility
                                .isMsgDelivery(MsgDeliveryService.this) 
                                || SettingsUtility.isWidgetSmallActive(MsgDeliveryService.this))) {
                        	
                        	if (Constants.LOG_DEBUG) {
                    			AMLog.d(TAG, "wakeUP is " + wakeUp);
                    		}	                    	
                            
                            AlarmManager am =
                                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    	
                            if (am == null) {
                                if (Constants.LOG_ERROR) {
                        			AMLog.e(TAG, "couldn't get alarm manager");
                        		}
                            } else {
                            	
                                if (Constants.LOG_VERBOSE) {
                                    AMLog.v(TAG, "scheduling retry in " + wakeUp + "ms");
                                }
                                
                                // Example: if elapsedRealtime is 1,000,000 and wakeUp is
                                // 3,600,000, the alarm fires at 4,600,000, and that same value is
                                // stored so the next pass can tell whether a check is due yet.
                                long nextAlarmTime = SystemClock.elapsedRealtime() + wakeUp;
                                
                                // The explicit component sends the retry broadcast only to
                                // UpdateReceiver; with request code 0 each pass's alarm reuses the
                                // same PendingIntent slot, and FLAG_ONE_SHOT lets it fire once.
                                Intent alarm = new Intent(Constants.ACTION_MSG_DELIVERY_RETRY);
                                alarm.setClassName("net.renvifen.hamiapps.am", 
                                        UpdateReceiver.class.getName());
                            
                                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                        nextAlarmTime, 
                                        PendingIntent.getBroadcast(MsgDeliveryService.this, 0, 
                                        alarm, PendingIntent.FLAG_ONE_SHOT));
                                
                                // Read back at the start of the next pass as the time before which
                                // no fetch is made.
                                UpdateUtility.setNextMsgDeliveryTime(MsgDeliveryService.this, nextAlarmTime);
                                
                            }
                        }
                        
                        // Stopping while still holding the lock means no update() call can slip in
                        // between clearing mUpdateThread and ending this thread.
                        stopSelf();
                        return;
                    }
                    
                    // Cleared before the slow work, so a start request arriving during the fetch
                    // sets it again and causes one more pass.
                    mPendingUpdate = false;
                }

                long currentSysTime = SystemClock.elapsedRealtime();
                long nextCheckTime = UpdateUtility.getNextMsgDeliveryTime(MsgDeliveryService.this);
                
                if (Constants.LOG_DEBUG) {
        			AMLog.d(TAG, "nextCheckTime=" + nextCheckTime);
        		}
                
                // Milliseconds left until the stored check time. Example: stored 5,000 and now
                // 2,000 gives 3,000; if that is positive and within the success interval, no fetch
                // happens and the alarm is set 3,000 ms out. A time already passed, or one further
                // ahead than the success interval, leads to a fetch now.
                long nextAlarmTime = nextCheckTime - currentSysTime;
                
                if (nextAlarmTime > 0 
                        && nextAlarmTime <= Constants.MSG_DELIVERY_SUCCESS_NEXT_INTERVAL) {
                	wakeUp = nextAlarmTime;
                	// Back to the lock check; since the flag was just cleared, this usually ends
                	// the thread and schedules the alarm.
                	continue;
                }
                
                boolean isNetworkAvailable = PlatformUtility.isNetworkAvailable(MsgDeliveryService.this);
                boolean isRoaming = PlatformUtility.isNetworkRoaming(MsgDeliveryService.this);
                
                // Without a network, or while roaming, the fetch is skipped and retried after the
                // success interval; the stored next-check time is left as it was.
                if (!isNetworkAvailable || isRoaming) {
                    wakeUp = Constants.MSG_DELIVERY_SUCCESS_NEXT_INTERVAL;
                    continue;
                }                
                
                // Missing values for IMEI and user id are sent as empty strings rather than left
                // out of the query.
                String IMEI = PlatformUtility.getIMEI(MsgDeliveryService.this);
                if (IMEI == null || IMEI.length() <= 0) {
                    IMEI = "";
                }
                
                UserInfo userInfo = UserUtility.getUserInfo(MsgDeliveryService.this);
                String userId = "";
                if (userInfo != null && userInfo.mId != null) {
                    userId = userInfo.mId;
                }
                
                // A new client is made for each pass and closed in the finally block, including
                // when a branch inside the try uses continue.
                HTTPClient hc = HTTPClient.newInstance(AMUtility.getUserAgent(MsgDeliveryService.this));
                
                // Held only around the fetch and notification work; release in the finally block
                // also covers exceptions and continue.
                PowerManager.WakeLock wakeLock = null;
                
                try {
                	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                	wakeLock.acquire();              	
                	
                	URL msgDeliveryUrl = new URL(Constants.MSG_DELIVERY_URL);
        			String host = msgDeliveryUrl.getHost();
        			int port;
        			// getPort() returns -1 when the URL gives no explicit port, so the scheme's
        			// default port is used to scope the basic-auth credentials to the right host
        			// and port.
        			if (msgDeliveryUrl.getPort() == -1) {
        				port = msgDeliveryUrl.getDefaultPort();
        			}
        			else {
        				port = msgDeliveryUrl.getPort();
        			}
                	// Credentials are set only for a usable host and positive port; otherwise the
                	// request is sent without them.
                	if (host != null && host.length() > 0 && port > 0) {
                		String userName = DESEncryption.decrypt(Constants.USER_SOFT_BASIC_WWW_AUTH_USER_NAME);
                		String password = DESEncryption.decrypt(Constants.USER_SOFT_BASIC_WWW_AUTH_PASSWORD);
                		
                		hc.setBaseAuth(host, port,
                    			userName, password);	
                	}                	
                	
                	String requestUrl = Constants.MSG_DELIVERY_URL + "userID=" + userId
            			+ "&IMEI=" + IMEI;
                	   
                	HttpGet httpGet = new HttpGet(requestUrl);
                	HttpResponse httpResponse = hc.execute(httpGet);
                	
                	int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                	
                	// Any status other than 200 skips parsing and retries after the failure
                	// interval, without changing the stored next-check time.
                	if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                		
                		String responseData = EntityUtils.toString(httpResponse.getEntity());
                		
                		if (Constants.LOG_DEBUG) {
                			AMLog.d(TAG, "responseData=" + responseData);
                		}
                		
                		if (responseData == null || responseData.length() <= 0) {
                			
                			// We got an invalid response now.
                            // Lets increase the intervals we retry at.
                			nextCheckTime = currentSysTime + Constants.MSG_DELIVERY_FAILURE_NEXT_INTERVAL;
                			UpdateUtility.setNextMsgDeliveryTime(MsgDeliveryService.this, nextCheckTime);
                            wakeUp = Constants.MSG_DELIVERY_FAILURE_NEXT_INTERVAL; 
                            continue;
                        }
                		
                		MsgDeliveryResponse mdResponse = new MsgDeliveryResponse();
                		mdResponse.parse(responseData);
                		
                		ArrayList<MsgDeliveryResponse.NotifyInfo> notifyInfos = mdResponse.getNotifyInfos();
                		if (Constants.LOG_DEBUG) {
                			AMLog.d(TAG, "notifyInfo count=" + notifyInfos.size());
                		}
                		
                		// On a usable reply the earlier delivery notifications are cancelled and
                		// the stored first-message info is cleared before the list is rebuilt, so
                		// entries the server no longer sends disappear.
                		wakeUp = Constants.MSG_DELIVERY_SUCCESS_NEXT_INTERVAL;
                		UpdateUtility.cancelMsgDeliveryNotification(MsgDeliveryService.this);
                		
                		// Counts only the messages actually shown; each shown message uses PLUS_ID
                		// + notifyID as its notification id and notifyID as its PendingIntent
                		// request code, so FLAG_UPDATE_CURRENT does not overwrite another entry's
                		// extras.
                		int notifyID = 0;
                		SettingsUtility.setMsgDeliveryInfo(MsgDeliveryService.this, null);
                		
                		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
                		
                		for (int i = 0; i < notifyInfos.size(); ++i) {
                			
                			MsgDeliveryResponse.NotifyInfo notifyInfo = notifyInfos.get(i);
                			String title = "";
                			String content = "";
                			
                			// The app name resource is the title whenever the server sends none.
                			title = getString(R.string.update_app_mall_name);
                			if (notifyInfo.mTitle != null && notifyInfo.mTitle.length() > 0) {
                				title = notifyInfo.mTitle;
                			}
                			
                			content = notifyInfo.mMessage;
                			
                			Intent clickIntent = new Intent(Constants.ACTION_MSG_DELIVERY_OPEN);
                			clickIntent.putExtra(Constants.INTENT_EXTRA_STRING_TITLE, title);
                			clickIntent.putExtra(Constants.INTENT_EXTRA_STRING_CONTENT, content);
                			clickIntent.putExtra(Constants.INTENT_EXTRA_STRING_URL, notifyInfo.mUrl);
                			clickIntent.putExtra(Constants.INTENT_EXTRA_INT_NOTIFY_ID, 
                				Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + notifyID);
                			clickIntent.setClassName(MsgDeliveryService.this.getPackageName(),
                            		UpdateReceiver.class.getName());
                			clickIntent.setData(null);
                			
                			Intent deleteIntent = new Intent(Constants.ACTION_MSG_DELIVERY_HIDE);
                			deleteIntent.putExtra(Constants.INTENT_EXTRA_INT_NOTIFY_ID, 
                				Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + notifyID);
                			deleteIntent.setClassName(MsgDeliveryService.this.getPackageName(),
                					UpdateReceiver.class.getName());
                			deleteIntent.setData(null);
                			
                			// Both package lists arrive as comma-separated strings; an empty or
                			// null field gives an empty array.
                			String[] packageNames = new String[0];
                			String[] blackPackageNames = new String[0];
                			if (notifyInfo.mPackageName != null 
                					&& notifyInfo.mPackageName.length() > 0) {
                				packageNames = notifyInfo.mPackageName.split(",");
                			}
                			if (notifyInfo.mBlackPackageName != null 
                					&& notifyInfo.mBlackPackageName.length() > 0) {
                				blackPackageNames = notifyInfo.mBlackPackageName.split(",");
                			}
                			
                			// Rule: with no package list a message shows unless it is blocked;
                			// with a list it shows only if some listed package is installed, and
                			// any installed blacklisted package hides it. Example: list "a,b" with
                			// only b installed and blacklist "c" not installed means it is shown,
                			// with b's icon.
                			boolean isShowMsgDelivery = true;
                			String packageNameForIcon = null;
                			
                			for (String packageName : packageNames) {
                				isShowMsgDelivery = false;
                				if (packageName != null && packageName.length() > 0) {
                					if (PlatformUtility.isPackageAlreadyInstalled(
                                            MsgDeliveryService.this, packageName) > 0) {
                						isShowMsgDelivery = true;
                						packageNameForIcon = packageName;
                						break;
                					}
                				}
                			}
                			for (String blackPackageName : blackPackageNames) {
                				if (blackPackageName != null && blackPackageName.length() > 0) {
                					if (PlatformUtility.isPackageAlreadyInstalled(
                                            MsgDeliveryService.this, blackPackageName) > 0) {
                						isShowMsgDelivery = false;
                						break;
                					}
                				}
                			}
                			
                			if (isShowMsgDelivery) {
                				// The check uses the list index, so the info is stored only when
                				// the first entry itself is shown; notifyID is then 0, and the
                				// fields are joined with ",,," separators.
                				if (i == 0) {	// The message of only priority number 1 save in SettingsUtility.
                					String msgDeliveryInfoOfSetting = "";
                					msgDeliveryInfoOfSetting += title;
                					msgDeliveryInfoOfSetting += ",,,";
                					msgDeliveryInfoOfSetting += content;
                					msgDeliveryInfoOfSetting += ",,,";
                					msgDeliveryInfoOfSetting += notifyInfo.mUrl;
                					msgDeliveryInfoOfSetting += ",,,";
                					msgDeliveryInfoOfSetting += Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + notifyID;
                					
                					SettingsUtility.setMsgDeliveryInfo(MsgDeliveryService.this, msgDeliveryInfoOfSetting);
                				}
                				
                				// With the delivery setting off nothing is posted, but the stored
                				// first-message info and the shown count are still updated.
                				if (SettingsUtility.isMsgDelivery(MsgDeliveryService.this)) {
                					// Builder path for newer platforms; the else branch builds a
                					// legacy Notification without a large icon.
                					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //for Android 3.0 and above
                						// Large icon priority: this app's own icon, replaced by
                						// the installed target app's icon, then by a downloaded
                						// icon scaled to the size of whichever icon came before.
                						Bitmap icon = BitmapFactory.decodeResource(MsgDeliveryService.this.getResources(), R.drawable.icon);
                						
                						if (packageNameForIcon != null && packageNameForIcon.length() > 0) {
                							if (PlatformUtility.isPackageAlreadyInstalled(
                									MsgDeliveryService.this, packageNameForIcon) > 0) {
                								icon = AMUtility.getAppIcon(MsgDeliveryService.this, packageNameForIcon);
                							}
                						}
                						
                						if (notifyInfo.mIcon != null && notifyInfo.mIcon.length() > 0) {
                							Bitmap bp = AMUtility.loadImageFromUrl(notifyInfo.mIcon);
                							if (bp != null) {
                								// The downloaded icon is scaled to the size of the
                								// default app icon. The source bitmap is recycled
                								// after scaling because only the scaled copy is
                								// kept, unless it already had that size and is the
                								// copy itself.
                								icon = Bitmap.createScaledBitmap(
            										bp, 
            										icon.getWidth(), icon.getHeight(), true);
                							}
                							if (bp != null && bp != icon) {
                								bp.recycle();
                							}
                						}
                						
                						// Click and dismiss both broadcast to UpdateReceiver
                						// carrying the same notification id, so the receiver can
                						// tell which entry was acted on.
                						Notification.Builder builder = new Notification.Builder(MsgDeliveryService.this)
                								.setContentTitle(title)
                								.setContentText(content)
                								.setLargeIcon(icon)
                								.setSmallIcon(R.drawable.warning)
                								.setTicker(content)
                								.setContentIntent(PendingIntent.getBroadcast(MsgDeliveryService.this, 
                										notifyID, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                								.setDeleteIntent(PendingIntent.getBroadcast(MsgDeliveryService.this, 
                    									notifyID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    							.setWhen(System.currentTimeMillis());
                						
                						nm.notify(Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + notifyID, builder.getNotification());    
                					} else {
                						Notification n = new Notification();
                                        n.icon = R.drawable.warning;

                                        n.setLatestEventInfo(MsgDeliveryService.this, title, content, PendingIntent.getBroadcast(MsgDeliveryService.this, notifyID, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                        n.deleteIntent = PendingIntent.getBroadcast(MsgDeliveryService.this, notifyID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        n.when = System.currentTimeMillis();
                                        n.tickerText = content;
                                        nm.notify(Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + notifyID, n);
                					}
                				}
                				
                				// Advanced only for shown messages, so skipped entries leave no
                				// gaps in notification ids.
                				++notifyID;
                			}
                		}
                		
                		// Stores how many messages passed the package filters, whether or not they
                		// were posted.
                		UpdateUtility.setLastMsgDeliveryCount(MsgDeliveryService.this, notifyID);
                		
                	} else {
                		
                        wakeUp = Constants.MSG_DELIVERY_FAILURE_NEXT_INTERVAL;
                        continue;
                	}
                    
                } catch (Exception ex) {
                	
                	if (Constants.LOG_ERROR) {
            			AMLog.e(TAG, ex.toString());
            		}
                	wakeUp = Constants.MSG_DELIVERY_FAILURE_NEXT_INTERVAL;
                	                	
                } finally {
                	
                	// Runs on every exit from the try, including continue, so the wake lock is
                	// never left held between passes.
                	if (wakeLock != null) {
                    	wakeLock.release();
                	}
                    
                    if (hc != null) {
                    	hc.close();
                    }
                    
                }
            }
        }
    }
    
}

/*
 * Drives the home-screen widget through a queue of refresh, next and previous tasks that one
 * worker thread runs one at a time. Each task rebuilds the whole widget view from stored cover and
 * update data. Tasks come from onCreate, from start intents (including the service's own 10-second
 * alarm) and from callbacks of the two bound update services. When a task finishes it posts to the
 * main-thread handler, which drops the finished head of the queue and submits the next one. The
 * cover list and the current index are fields written only inside tasks.
 */
package net.renvifen.hamiapps.am;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.am.update.IUpdateAppService;
import net.renvifen.hamiapps.am.update.IUpdateAppServiceCallback;
import net.renvifen.hamiapps.am.update.IUpdateCoverflowService;
import net.renvifen.hamiapps.am.update.IUpdateCoverflowServiceCallback;
import net.renvifen.hamiapps.am.update.UpdateCoverflowResponse.CoverInfo;
import net.renvifen.hamiapps.am.update.UpdateCoverflowService;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

public class WidgetService extends Service {
	private static final String TAG = WidgetService.class.getSimpleName();
	/**
	 * LOW appends to the tail of the queue; HIGH inserts just behind the head, so it runs next
	 * without displacing a task that may already be running.
	 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_HIGH = 1;
	/**
	 * The only message mHandler acts on; a task sends it when it has marked itself finished.
	 */
	private static final int FINISHED_MSG = 1;
	
    /**
     * The head is the task that is running or will run next; changed only in the synchronized
     * enqueue and runFirst, so both lock on this service.
     */
    private ArrayList<WidgetTask> mQueue;
    /**
     * A single thread, so a task never overlaps another task's reads and writes of mIndex and
     * mCoverInfos.
     */
    private ExecutorService mExecutorService;
    
    /**
     * Position of the shown cover in mCoverInfos, or -1 when there are none; -1 also stops the
     * 10-second tick in setRemoteView.
     */
    private int mIndex;
    /**
     * Most recently decoded cover image; it is handed to the widget view and recycled in
     * onDestroy.
     */
    private Bitmap mBitmap = null;
    /**
     * Rebuilt from settings on each refresh task; next and previous tasks only index into it.
     */
    private ArrayList<CoverInfo> mCoverInfos;
    private IUpdateAppService mUpdateAppService;
    private IUpdateCoverflowService mUpdateCoverflowService;
	@Override
	public IBinder onBind(Intent intent) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onBind()");
		// The service is only started, never bound: any bind attempt gets this exception.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onCreate() {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
		super.onCreate();
        mQueue = new ArrayList<WidgetTask>();
        mExecutorService = Executors.newSingleThreadExecutor();        
        // Both bindings share this service's lifetime and are undone in onDestroy; the callbacks
        // registered on connect enqueue refreshes. The intents name this package: hosts that
        // refuse an intent naming no package refuse the bind.
        bindService(new Intent(IUpdateAppService.class.getName()).setPackage(getPackageName()), mUpdateAppConnection, Service.BIND_AUTO_CREATE);        
        bindService(new Intent(IUpdateCoverflowService.class.getName()).setPackage(getPackageName()), mUpdateCoverflowConnection, Service.BIND_AUTO_CREATE);
        
        
        // The first refresh fills mCoverInfos and the view; HIGH places it next in the queue.
        enqueue(new WidgetTask(getApplicationContext(), WidgetTask.REFRESH_ACTION), PRIORITY_HIGH);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onStart(), action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
		// Only the next and previous actions do anything here; a null intent, null action or any
		// other action enqueues nothing.
		if (intent != null && intent.getAction() != null) {
    		if(Constants.ACTION_WIDGET_NEXT.equals(intent.getAction())) {
    			enqueue(new WidgetTask(getApplicationContext(), WidgetTask.NEXT_ACTION), PRIORITY_LOW);
    		}
    		else if(Constants.ACTION_WIDGET_PREVIOUS.equals(intent.getAction())) {
    			enqueue(new WidgetTask(getApplicationContext(), WidgetTask.PREVIOUS_ACTION), PRIORITY_LOW);
    		}
		}
	}
	@Override
	public void onDestroy() {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onDestroy()");
        mQueue.clear();
		// Interrupts a running task and drops submitted ones, so no task runs after the service is
		// gone.
		mExecutorService.shutdownNow();		
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Stops the 10-second tick. The PendingIntent built here matches the scheduled one because
        // it has the same action, class and request code.
        alarmManager.cancel(getPendingIntent());
        unbindService(mUpdateAppConnection);
        unbindService(mUpdateCoverflowConnection);
        
		// Frees the pixel memory of the last cover shown.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
		super.onDestroy();
	}
	
    /**
     * Builds the intent that restarts this service with the next action; setRemoteView and
     * onDestroy both use it, so each gets a matching PendingIntent.
     */
    private PendingIntent getPendingIntent() {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "getPendingIntent()");

        final Intent updateIntent = new Intent(Constants.ACTION_WIDGET_NEXT);
        updateIntent.setClass(this, WidgetService.class);

        final PendingIntent pendingIntent = PendingIntent.getService(this,
                0, updateIntent, 0);

        return pendingIntent;
    }
    
    private void setRemoteView(int index) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "setRemoteView(), index=" + index);
        // Picks out the views we need to modify
		RemoteViews updateViews= new RemoteViews(getPackageName(), R.layout.widget);
		// Counts pending app updates as ';'-separated entries: for example "a;b;c" gives 3, and
		// since split drops trailing empty strings, "a;b;" gives 2.
		int update_num = 0;
		String updateAppInfos = SettingsUtility.getUpdateAppsInfo(WidgetService.this);
		if (updateAppInfos != null && updateAppInfos.length() > 0) {			
			String[] entries = updateAppInfos.split(";");
			update_num = entries.length;
		}
		UserInfo userInfo = UserUtility.getUserInfo(WidgetService.this);
		// The count badge shows only when there are updates and a valid user with an id; a count
		// above 99 shows as "99+".
		if (update_num > 0 && userInfo != null && UserUtility.checkValid(this, userInfo) && userInfo.mId != null) {
			updateViews.setImageViewResource(R.id.widget_icon, R.drawable.widget_notify);
			updateViews.setTextViewText(R.id.widget_notify, update_num <= 99 ? String.valueOf(update_num) : "99+");
		}
		else {
			updateViews.setImageViewResource(R.id.widget_icon, R.drawable.widget_notify_default);
			updateViews.setTextViewText(R.id.widget_notify, null);
		}
        // Set up the pending intent for icon
        Intent iconIntent = new Intent();
		// Tapping the icon opens MainActivity with the update-list action.
		iconIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
		// 選擇要開啟的Activity或建立一個新的。
		iconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iconIntent.setAction(Constants.ACTION_UPDATE_LIST);
		PendingIntent pendingPackageManagerIntent = PendingIntent.getActivity(this, 0, iconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.widget_icon, pendingPackageManagerIntent);
        
        //default
        updateViews.setImageViewResource(R.id.widget_image, android.R.drawable.ic_dialog_alert);
        // The spinner shows until a cover bitmap decodes; if decoding fails or there is no cover,
        // the spinner stays.
        updateViews.setViewVisibility(R.id.widget_image, View.GONE);
        updateViews.setViewVisibility(R.id.widget_progress, View.VISIBLE);
        
        if (index >= 0) {
            final CoverInfo coverInfo = mCoverInfos.get(index);
            
            String url = coverInfo.mUrl;
            // The checks run in order and the first match wins; a url that matches none is opened
            // as it stands.
            if(coverInfo.mUrl.contains("softIntro.jsp")) {
            	url = "hamiapps://details?id=" + coverInfo.mId;
            }
            else if(coverInfo.mUrl.contains("rentIntro.jsp")) {
            	url = "hamiapps://monthShelf?id=" + coverInfo.mId;
            }
            else if(coverInfo.mUrl.contains("brandSoftList.jsp")) {
            	url = "hamiapps://brandShelf?id=" + coverInfo.mId;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, intent, 0);
            
            updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
            
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only reads the image size into opts; the sample size computed from
			// it then shrinks the second, real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(coverInfo.mIcon, opts);
			opts.inSampleSize = AMUtility.computeSampleSize(opts, -1, 1024*768);
			opts.inJustDecodeBounds = false;

            try {
            	mBitmap = BitmapFactory.decodeFile(coverInfo.mIcon, opts);

				// A null result leaves the default alert image hidden and the progress view
				// showing.
				if (mBitmap != null) {
					updateViews.setImageViewBitmap(R.id.widget_image, mBitmap);
					updateViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_progress, View.GONE);
				}
            }
            catch(Exception e) {
        		if(Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
            }

            updateViews.setTextViewText(R.id.widget_title, coverInfo.mTitle);
        }
        else {            
            updateViews.setTextViewText(R.id.widget_title, getString(R.string.widget_text_nodata));
        }
        long freeSize = PlatformUtility.getAvailableInternalMemory();
        // Less than 1 GiB (1024^3 bytes) free turns the text red: 512 MiB free is red, 2 GiB is
        // not.
        if (freeSize < 1024*1024*1024) {
            updateViews.setInt(R.id.widget_free_size, "setTextColor", Color.RED);
        }
        // A free size of zero or below shows no text.
        updateViews.setTextViewText(R.id.widget_free_size, freeSize > 0 ? (getString(R.string.widget_free_size, AMUtility.getWidgetUnitString(freeSize))) : "");

        // Push update for widget
        final ComponentName componentName = new ComponentName(this, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Replaces the view of every instance of this widget provider with the one built above.
        appWidgetManager.updateAppWidget(componentName, updateViews);
		
        // set a 10 sec countdown timer
		if (index != -1) {
	        final long currentTime = System.currentTimeMillis();
	        final long nextUpdate = currentTime + 10 * DateUtils.SECOND_IN_MILLIS;
	
	        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        alarmManager.set(AlarmManager.RTC, nextUpdate, getPendingIntent());
		}
    }
    
    /**
     * Example: with queue [A running, B], a HIGH task C gives [A, C, B], and a LOW task D gives
     * [A, B, D].
     */
    private synchronized void enqueue(WidgetTask task, int priority) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "enqueue()");
        if (mQueue.size() == 0 || priority == PRIORITY_LOW) {
            mQueue.add(task);
        }
        else {
            mQueue.add(1, task);
        }
        runFirst();
    }
    
    /**
     * Submits the head task if it is still pending, does nothing while it runs, and drops it once
     * finished. Called after each enqueue and from the handler when a task ends.
     */
    private synchronized void runFirst() {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "runFirst()");
        int size = mQueue.size();
        if (size > 0) {
            WidgetTask task = mQueue.get(0);
            int status = task.getStatus();
            if (status == WidgetTask.STATUS_PENDING) {
                // Marked running as it is submitted, so a second call before run starts does not
                // submit the same task twice.
                synchronized (task) {
                    task.mStatus = WidgetTask.STATUS_RUNNING;
                }
                mExecutorService.submit(task);
            }
            else if (status == WidgetTask.STATUS_FINISHED) {
                // Recurses, so finished tasks at the head are removed until a pending or running
                // one, or an empty queue, is reached.
                mQueue.remove(0);
                runFirst();
            }
        }
    }
    
    private ServiceConnection mUpdateAppConnection = new ServiceConnection() {
    	private static final String TAG = "ServiceConnection";
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "onServiceConnected()");
			// On connect, registers the callback so that finished app-update checks trigger widget
			// refreshes.
			mUpdateAppService = IUpdateAppService.Stub.asInterface(service);
			try {
				mUpdateAppService.registerCallback(mUpdateAppServiceCallback);
			}
			catch(RemoteException e) {
				if(Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "onServiceDisconnected()");
			// The callback registration is not repeated here; the next onServiceConnected does it
			// again.
			mUpdateAppService = null;
		}
    };    
    private IUpdateAppServiceCallback mUpdateAppServiceCallback = new IUpdateAppServiceCallback.Stub() {
    	private static final String TAG = "IUpdateAppServiceCallback";
		@Override
		public void notifyResult() throws RemoteException {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "notifyResult()");
			// New update results change the badge count, so the whole view is refreshed.
			enqueue(new WidgetTask(getApplicationContext(), WidgetTask.REFRESH_ACTION), PRIORITY_LOW);
		}
    };
    
    private ServiceConnection mUpdateCoverflowConnection = new ServiceConnection() {
    	private static final String TAG = "ServiceConnection";
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "onServiceConnected()");
			mUpdateCoverflowService = IUpdateCoverflowService.Stub.asInterface(service);
			try {
				mUpdateCoverflowService.registerCallback(mUpdateCoverflowServiceCallback);
			}
			catch(RemoteException e) {
				if(Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "onServiceDisconnected()");
			mUpdateCoverflowService = null;
		}
    };    
    private IUpdateCoverflowServiceCallback mUpdateCoverflowServiceCallback = new IUpdateCoverflowServiceCallback.Stub() {
    	private static final String TAG = "IUpdateCoverflowServiceCallback";
		@Override
		public void notifyResult() throws RemoteException {
			if(Constants.LOG_DEBUG) AMLog.d(TAG, "notifyResult()");
			// New cover data is re-read by a full refresh, which resets the index to the first
			// cover.
			enqueue(new WidgetTask(getApplicationContext(), WidgetTask.REFRESH_ACTION), PRIORITY_LOW);
		}
    };
    
    /**
     * One unit of widget work run on the executor. Its status moves pending, running, finished;
     * runFirst reads it from the main thread while run writes it on the worker, so each access
     * locks the task.
     */
    private class WidgetTask implements Runnable {
        private static final String TAG = "WidgetService.WidgetTask";
        
        /**
         * Status for {@link WidgetTask}: pending, task not yet started.
         */
        public static final int STATUS_PENDING = 0;
        /**
         * Status for {@link WidgetTask}: running.
         */
        public static final int STATUS_RUNNING = 1;
        /**
         * Status for {@link WidgetTask}: finished.
         */
        public static final int STATUS_FINISHED = 2;
        
    	public static final int REFRESH_ACTION = 0;		
    	public static final int NEXT_ACTION = 1;		
    	public static final int PREVIOUS_ACTION = 2;

        private Context mContext;
        private int mStatus;
        private int mAction;
        
        public WidgetTask(Context context, int action) {
            mContext = context;
            mStatus = STATUS_PENDING;
            mAction = action;
        }
        
        public int getStatus() {
    		if(Constants.LOG_DEBUG) AMLog.d(TAG, "getStatus()");
            synchronized (this) {
                return mStatus;
            }
        }
        
		public void run() {
    		if(Constants.LOG_DEBUG) AMLog.d(TAG, "Run()");
			if (getStatus() == STATUS_PENDING) {
                synchronized (this) {
                    mStatus = STATUS_RUNNING;
                }
			}
			
			if(mAction == REFRESH_ACTION) {
				// Stored covers are ';'-separated records, each with four ",,," fields: id, title,
				// icon path and url. Records with any other field count are skipped.
				String coversInfo = SettingsUtility.getUpdateCoversInfo(WidgetService.this);
		        // A refresh always starts again at the first cover.
		        mIndex = 0;
		        mCoverInfos = new ArrayList<CoverInfo>();
		        // No stored covers yet: asks UpdateCoverflowService to fetch them in 1 s. Its
		        // callback then queues another refresh, while this one falls through to the
		        // no-data view.
		        if (coversInfo == null) {
					final Intent updateIntent = new Intent(WidgetService.this, UpdateCoverflowService.class);
		            final PendingIntent pendingIntent = PendingIntent.getService(WidgetService.this, 0, updateIntent, 0);					
		            final long currentTime = System.currentTimeMillis();
		            final long nextUpdate = currentTime + 1 * DateUtils.SECOND_IN_MILLIS;
		            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		            alarmManager.set(AlarmManager.RTC, nextUpdate, pendingIntent);
		        }
		        else {
        			String[] records = coversInfo.split(";");
        			for (String record : records) {
        				if (record != null) {
            				String[] value = record.split(",,,");			
            				if (value.length == 4) {
            					String id = value[0];
            					String title = value[1];
            					String icon = value[2];
            					String url = value[3];
            					CoverInfo info = new CoverInfo(id, title, icon, url);
            					mCoverInfos.add(info);
            				}
        				}
        			}
		        }
		        if (mCoverInfos == null || mCoverInfos.size() <= 0) {
		        	// no covers: show the default view
		        	mIndex = -1;
		        }
				setRemoteView(mIndex);
			}
			else if(mAction == NEXT_ACTION) {
				if (mIndex != -1) {
					// Steps forward with wrap-around: with 3 covers, index 2 goes to 0; with -1
					// nothing moves.
					if (mIndex + 1 >= mCoverInfos.size()) {
						mIndex = 0;
					}
					else {
						mIndex += 1;
					}
				}				
				setRemoteView(mIndex);
			}
			else if(mAction == PREVIOUS_ACTION) {
				if (mIndex != -1) {
					// Steps back with wrap-around: with 3 covers, index 0 goes to 2.
					if (mIndex == 0) {
						mIndex = mCoverInfos.size() - 1;
					}
					else {
						mIndex = mIndex - 1;
					}
				}				
				setRemoteView(mIndex);
			}
			
            // Marked finished before the message is sent, so the runFirst that the handler calls
            // sees FINISHED and removes this task.
            synchronized (this) {
                mStatus = STATUS_FINISHED;
            }
            
            mHandler.sendEmptyMessage(FINISHED_MSG);
        }
    }
    
    /**
     * Created on the main thread with the service, so queue advancement after each task happens on
     * that thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHED_MSG:
                	runFirst();
                    break;
                    
                default:
                    super.handleMessage(msg);
            }
        }
    };	
	
}

/*
 * Keeps an in-memory list of feedback entries in step with the feedback content provider and
 * starts a FeedbackThread for each entry that is due to be sent. Creation, each start request and
 * each provider change call updateFromProvider, which only sets a pending flag and starts one
 * UpdateThread if none is running. That thread repeats passes until no new request arrived during
 * a pass. Each pass merges the provider rows, sorted by _id, with the id-ordered list, inserting,
 * refreshing or dropping entries and writing status changes back. At the end the service stops
 * itself if nothing is due now, and sets a one-shot alarm for the earliest retry delay.
 */
package net.renvifen.hamiapps.am.feedback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class FeedbackService extends Service {

	private static final String TAG = "FeedbackService";
	
	/**
	 * Entries mirror provider rows in ascending _id order, and the merge in UpdateThread depends
	 * on that order; after onCreate only the update thread changes this list.
	 */
	private ArrayList<FeedbackInfo> mFeedbacks;
	private FeedbackContentObserver mObserver;
    /**
     * The running update thread, or null; it is read and written only while holding the service's
     * lock, so at most one pass loop runs at a time.
     */
    private UpdateThread mUpdateThread;
    /**
     * Set by every updateFromProvider call and cleared by the thread at the start of each pass
     * under the same lock, so a change that arrives mid-pass causes one more pass.
     */
    private boolean mPendingUpdate;
	
	@Override
	public IBinder onBind(Intent i) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onBind()");
		// The service cannot be bound; it is driven only through start requests and provider
		// changes.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onCreate() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
		
		super.onCreate();

		mFeedbacks = new ArrayList<FeedbackInfo>();
		mObserver = new FeedbackContentObserver();
		// Descendants are included, so a change to a single row URI also reaches the observer;
		// this includes the service's own status writes, which cause further passes.
		getContentResolver().registerContentObserver(Feedback.CONTENT_URI, true, mObserver);
		// Rows with status SUCCESS or CANCELED are deleted before the first pass, so they are never
		// loaded into mFeedbacks.
		trimDatabase();
		updateFromProvider();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onStart()");
		
		super.onStart(intent, startId);
		// Every start request just queues another pass; the intent's contents are not read.
		updateFromProvider();
	}

	@Override
	public void onDestroy() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onDestroy()");
		
		// Unregistering stops passes caused by provider changes; a running UpdateThread or
		// FeedbackThread is not stopped here.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	/**
	 * Drops the in-memory entry only; the provider row is left as it is. The status change to
	 * CANCELED touches only the removed object.
	 */
	private void deleteFeedback(int arrayPos) 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "deleteFeedback()");
		
		FeedbackInfo info = mFeedbacks.get(arrayPos);
		if (info.mStatus != Feedback.Status.SUCCESS) {
			info.mStatus = Feedback.Status.CANCELED;
		}
		mFeedbacks.remove(arrayPos);
	}
	
	/**
	 * Builds a FeedbackInfo from the cursor's current row and puts it at arrayPos, which keeps the
	 * list in _id order. The failure count, the network state and isReadyToStart then decide
	 * whether the row is cancelled, counted as failed, marked pending or sent.
	 */
	private void insertFeedback(Cursor cursor, 
								int arrayPos, 
								boolean networkAvailable, 
								boolean networkRoaming, 
								long now) 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "insertFeedback()");
		
		FeedbackInfo info = new FeedbackInfo(
									cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
									cursor.getInt(cursor.getColumnIndexOrThrow("type")),
									cursor.getString(cursor.getColumnIndexOrThrow("URL")),
									cursor.getString(cursor.getColumnIndexOrThrow("user_agent")),
									cursor.getBlob(cursor.getColumnIndexOrThrow("data")),
									cursor.getInt(cursor.getColumnIndexOrThrow("status")),
									cursor.getInt(cursor.getColumnIndexOrThrow("failure_count")),
									cursor.getLong(cursor.getColumnIndexOrThrow("last_modified_time")),
									cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
		
		mFeedbacks.add(arrayPos, info);
		
		// Too many failures: CANCELED is written so the row is trimmed on the next service start.
		// A row already CANCELED is not rewritten, avoiding a pointless update and observer callback.
		if (info.mFailureCount  >= Constants.MAX_FAILURE_COUNT 
				&& info.mStatus != Feedback.Status.CANCELED) 
		{
			info.mStatus = Feedback.Status.CANCELED;
			Uri uri = ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId);
			ContentValues values = new ContentValues();
			values.put("status", Feedback.Status.CANCELED);
			getContentResolver().update(uri, values, null, null);
		}
		else if (networkAvailable) {
			// The pass's single timestamp is used, so every row in one pass is judged against the
			// same moment.
			if (info.isReadyToStart(now)) {
				// While roaming nothing is sent: the row goes to FAILURE with a bumped failure
				// count, so repeated roaming passes can push it past MAX_FAILURE_COUNT.
				if (networkRoaming) {
					ContentValues values = new ContentValues();
					values.put("status", Feedback.Status.FAILURE);
					values.put("last_modified_time", System.currentTimeMillis());
					values.put("failure_count", info.mFailureCount + 1);
					getContentResolver().update(ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId), values, null, null);
				}
				else {
					if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Service spawning thread to handle new feedback " + info.mId);
					
					ContentValues values = new ContentValues();
					
					// SENDING is written only when it differs, so a row already SENDING does not
					// cause an extra provider write and change notification.
					if (info.mStatus != Feedback.Status.SENDING) {
						info.mStatus = Feedback.Status.SENDING;
						values.put("status", info.mStatus);
					}
					
					if (values.size() > 0)
						getContentResolver().update(ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId), values, null, null);
					
					// The thread gets the same FeedbackInfo object that the list holds, not a
					// separate one.
					FeedbackThread sender = new FeedbackThread(this, info);
					sender.start();
				}
			}
		}
		else {
			// Without network, every row except those already at FAILURE is marked PENDING; FAILURE
			// rows keep their retry state.
			if (info.mStatus != Feedback.Status.FAILURE) {
				info.mStatus = Feedback.Status.PENDING;
				Uri uri = ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId);
				ContentValues values = new ContentValues();
				values.put("status", Feedback.Status.PENDING);
				getContentResolver().update(uri, values, null, null);
			}
		}
	}
	
	/**
	 * Refreshes the existing entry at arrayPos in place, replacing every field including status,
	 * so values written by FeedbackThread through the provider become the list's values. Unlike
	 * insertFeedback it checks isReadyToRetry and makes no provider write when no network is
	 * available.
	 */
	private void updateFeedback(Cursor cursor, 
								int arrayPos, 
								boolean networkAvailable, 
								boolean networkRoaming, 
								long now) 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "updateFeedback()");
		
		FeedbackInfo info = mFeedbacks.get(arrayPos);

		info.mId   = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		info.mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		info.mURL  = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
		info.mUserAgent = cursor.getString(cursor.getColumnIndexOrThrow("user_agent"));
		info.mData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
		info.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		info.mFailureCount = cursor.getInt(cursor.getColumnIndexOrThrow("failure_count"));
		info.mLastModifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified_time"));
		info.mCreateTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
		
		// The cancel check comes first, so a row at or over the failure limit is not sent again,
		// even with network available.
		if (info.mFailureCount  >= Constants.MAX_FAILURE_COUNT  
				&& info.mStatus != Feedback.Status.CANCELED) 
		{
			info.mStatus = Feedback.Status.CANCELED;
			Uri uri = ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId);
			ContentValues values = new ContentValues();
			values.put("status", Feedback.Status.CANCELED);
			getContentResolver().update(uri, values, null, null);
		}
		else if (networkAvailable) {
			if (info.isReadyToRetry(now)) {
				// Roaming counts as one more failure without a send attempt, and
				// last_modified_time is set to the current time. The in-memory info keeps its old
				// values until the observer's next pass reloads the row.
				if (networkRoaming) {
					ContentValues values = new ContentValues();
					values.put("status", Feedback.Status.FAILURE);
					values.put("last_modified_time", System.currentTimeMillis());
					values.put("failure_count", info.mFailureCount + 1);
					getContentResolver().update(ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId), values, null, null);
				}
				else {
					if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Service spawning thread to handle updated feedback " + info.mId);
					
					// SENDING is always written here, so every retry start causes a provider
					// change notification.
					info.mStatus = Feedback.Status.SENDING;
					
					ContentValues values = new ContentValues();
					values.put("status", info.mStatus);
					getContentResolver().update(ContentUris.withAppendedId(Feedback.CONTENT_URI, info.mId), values, null, null);
					
					FeedbackThread sender = new FeedbackThread(this, info);
					sender.start();
				}
			}
		}
	}
	/**
	 * Returns -1 when the entry needs no more work, the delay in ms until its retry time for
	 * FAILURE, and 0 when it needs attention now. Example: retryTime 5000 ms after now gives
	 * 5000; a past retryTime gives 0.
	 */
	private long nextAction(int arrayPos, long now) 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "nextAction()");
		
		FeedbackInfo info = mFeedbacks.get(arrayPos);
		
		// Completed entries give -1, which the callers ignore for both keepService and wakeUp.
		if (info.isCompleted()) {
			return -1;
		}
		if (info.mStatus == Feedback.Status.FAILURE) {
			long when = info.retryTime();
			if (when > now) {
				return when - now;
			}
			else {
				return 0;
			}
		}
		// Any other unfinished status, such as PENDING or SENDING, gives 0, which keeps the
		// service running after the pass.
		return 0;
	}

	
	/**
	 * Queries only the _id column for rows that match the status condition and deletes them one at
	 * a time by row URI. It runs from onCreate, on the main thread, before the first pass starts.
	 */
	private void trimDatabase() 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "trimDatabase()");
		
		Cursor cursor = getContentResolver().query(
								Feedback.CONTENT_URI, 
								new String[] { "_id" }, 
								"status = 4 OR status = 5",  
								null, 
								"_id");

		// A null cursor only skips trimming; creation goes on and the first pass still runs.
		if (cursor == null) {
			if (Constants.LOG_ERROR) AMLog.e(TAG, "null cursor in trimDatabase()");
			return;
		}
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "cursor.count=" + cursor.getCount() );
		if (cursor.moveToFirst()) {
			int columnId = cursor.getColumnIndexOrThrow("_id");
			do {
				Uri uri = ContentUris.withAppendedId(Feedback.CONTENT_URI, cursor.getLong(columnId));
				getContentResolver().delete(uri, null, null);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Never touches the provider itself. It only marks that a pass is wanted and starts the worker
	 * when none exists, so calls from onCreate, onStart and the observer all become passes of a
	 * single thread.
	 */
	private void updateFromProvider() 
	{
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "updateFromProvider()");
		
		synchronized (this) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				mUpdateThread = new UpdateThread();
				mUpdateThread.start();
			}
		}
	}

	private class FeedbackContentObserver extends ContentObserver 
	{
		public FeedbackContentObserver() {
			// The Handler is bound to the thread that builds the observer, which is onCreate's
			// thread, so onChange runs there and only queues a pass.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (Constants.LOG_DEBUG) AMLog.d(TAG, "FeedbackContentObserver.onChange()");
			
			updateFromProvider();
		}
	}
	
    private class UpdateThread extends Thread 
    {
        public UpdateThread() 
        {
            super("Feedback Service");
        }

        @Override
        public void run() 
        {
        	if (Constants.LOG_DEBUG) AMLog.d(TAG, "UpdateThread.run()");
        	
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // wakeUp holds the smallest positive delay in ms found by the last pass, with
            // Long.MAX_VALUE meaning none; keepService is true when the last pass found any entry
            // due now.
            long wakeUp = Long.MAX_VALUE;
            
            boolean keepService = false;
            
            for (;;) {
                synchronized (FeedbackService.this) {
                    // Only one UpdateThread may exist; any other value here means the field was
                    // replaced while this thread was running.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in FeedbackService");
                    }
                    if (!mPendingUpdate) {
                    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "mPendingUpdate is false");
                        
                        // Cleared under the lock before returning, so an updateFromProvider call
                        // after this point starts a new thread instead of being lost.
                        mUpdateThread = null;
                        if (!keepService) {
                        	if (Constants.LOG_DEBUG) AMLog.d(TAG, "keepService is false");
                            // The service stops only when no entry needs work now; entries waiting
                            // for a retry depend on the alarm set below.
                            stopSelf();
                        }
                        if (wakeUp != Long.MAX_VALUE) {
                        	if (Constants.LOG_DEBUG) AMLog.d(TAG, "wakeUP is " + wakeUp);
                        	
                            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (alarms == null) {
                                if (Constants.LOG_ERROR) AMLog.e(TAG, "couldn't get alarm manager");
                            }
                            else {
                                if (Constants.LOG_VERBOSE) AMLog.v(TAG, "scheduling retry in " + wakeUp + "ms");

                                Intent intent = new Intent(Constants.ACTION_RETRY);
                            	intent.setClassName("net.renvifen.hamiapps.am", FeedbackReceiver.class.getName());
                                // The alarm time is the current wall clock plus the smallest
                                // delay; for example, wakeUp 5000 schedules the broadcast 5 s from
                                // now. The intent names FeedbackReceiver by explicit class, and
                                // FLAG_ONE_SHOT is used with request code 0.
                                alarms.set(
                                		AlarmManager.RTC_WAKEUP, 
                                		System.currentTimeMillis() + wakeUp, 
                                		PendingIntent.getBroadcast(FeedbackService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
                              
                            }
                        }
                        return;
                    }
                    // Cleared before reading the provider, so any change after this point,
                    // including this pass's own status writes, sets it again and causes another
                    // pass.
                    mPendingUpdate = false;
                }

                // Network state and the time are read once per pass and shared by every row in it.
                boolean networkAvailable = PlatformUtility.isNetworkAvailable(FeedbackService.this);
                boolean networkRoaming   = PlatformUtility.isNetworkRoaming(FeedbackService.this);
                long now = System.currentTimeMillis();

                Cursor cursor = getContentResolver().query(Feedback.CONTENT_URI, null, null, null, "_id");

                if (cursor == null) {
                    if (Constants.LOG_ERROR) AMLog.e(TAG, "cursor is null");
                    // Cleared under the lock as above, so the next start runs a fresh pass.
                    synchronized (FeedbackService.this) {
                        mUpdateThread = null;
                        stopSelf();
                    }
                    return;
                }

                // Both sides are in _id order: the query sorts by _id and the list is built in
                // cursor order, so one linear merge that compares the two heads is enough.
                cursor.moveToFirst();
                int arrayPos = 0;
                
                // Reset each pass, so only the latest pass decides whether the service stops and
                // when the alarm fires.
                keepService = false;
                wakeUp = Long.MAX_VALUE;

                boolean cursorAfterLast = cursor.isAfterLast();
                int idColumn = cursor.getColumnIndexOrThrow("_id");

                while ( true ) {
                    
                	// Array   :             |
                	// Cursor  :     |
                	// Action  : remove array element.
                    if (cursorAfterLast) {
                    	// Once the cursor is exhausted, every remaining list entry has no row and
                    	// is dropped. arrayPos stays put because each removal shifts the next
                    	// entry into that slot.
                    	if ( arrayPos >= mFeedbacks.size()) {
                    		break ;
                    	}
                    	
                    	int arrayId = mFeedbacks.get(arrayPos).mId;

                        if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Array update: trimming " + arrayId + " @ "  + arrayPos);
                        deleteFeedback(arrayPos);
                        continue;
                    }

                    int id = cursor.getInt(idColumn);

                    // The list is exhausted but rows remain, so each such row is new and is
                    // appended.
                    if (arrayPos == mFeedbacks.size()) {
                    	// Array   :            |
                        // Cursor  : |
                    	// Action  : insert dbFeedback to array.
                        insertFeedback(cursor, arrayPos, networkAvailable, networkRoaming, now);
                        if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Array update: inserting " + id + " @ " +arrayPos);
                        
                        // Example: next 0 sets keepService; next 3000 with wakeUp 8000 lowers
                        // wakeUp to 3000; next -1 changes nothing.
                        long next = nextAction(arrayPos, now);
                        
                        if (Constants.LOG_VERBOSE) AMLog.v(TAG, "next is " + next);
                        
                        if (next == 0) {
                        	keepService = true;
                        }
                        else if (next > 0 && next < wakeUp) {
                        	wakeUp = next;
                        }
                        arrayPos++;
                        cursor.moveToNext();
                        cursorAfterLast = cursor.isAfterLast();
                        continue;
                    }

                    int arrayId = mFeedbacks.get(arrayPos).mId;

                    // A smaller list id means that row no longer exists in the provider. The entry
                    // is dropped, and the same cursor row is compared again on the next loop.
                    if (arrayId < id) {
                    	// Array   : |
                        // Cursor  :    |
                    	// Action  : delete array element.
                    	if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Array update: removing " + arrayId + " @ " +arrayPos);
                        deleteFeedback(arrayPos);
                        continue;
                    }
                    else if (arrayId == id) {
                        // Array   :    |
                        // Cursor  :    |
                    	// Action  : udpate array element.
                        updateFeedback(cursor, arrayPos, networkAvailable, networkRoaming, now);
                        
                        long next = nextAction(arrayPos, now);
                        if (Constants.LOG_VERBOSE) AMLog.v(TAG, "next is " + next);
                        
                        if (next == 0) {
                            keepService = true;
                        }
                        else if (next > 0 && next < wakeUp) {
                            wakeUp = next;
                        }
                        arrayPos++;
                        cursor.moveToNext();
                        cursorAfterLast = cursor.isAfterLast();
                        continue;
                    }
                    else {
                        // Array   :    |
                        // Cursor  : |
                        // Action  : insert dbFeedback.
                    	if (Constants.LOG_VERBOSE) AMLog.v(TAG, "Array update: appending " + id + " @ " +arrayPos);
                        // A larger list id means the row is new and sorts before the entry. It is
                        // inserted at arrayPos to keep the order, and after the increment the same
                        // list entry is compared with the next row.
                        insertFeedback(cursor, arrayPos, networkAvailable, networkRoaming, now);
                        
                        long next = nextAction(arrayPos, now);
                        if (Constants.LOG_VERBOSE) AMLog.v(TAG, "next is " + next);
                        
                        if (next == 0) {
                        	keepService = true;
                        }
                        else if (next > 0 && next < wakeUp) {
                        	wakeUp = next;
                        }
                        arrayPos++;
                        cursor.moveToNext();
                        cursorAfterLast = cursor.isAfterLast();
                        continue;
                    }
                }
                // The cursor is closed after each pass, before the loop checks for another
                // request.
                cursor.close();
            }
        }
    }
    
}

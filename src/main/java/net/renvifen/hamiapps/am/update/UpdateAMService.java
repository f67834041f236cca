package net.renvifen.hamiapps.am.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

/**
 * Started service for the self-update check without UI: when the stored next time has come and a
 * network that is not roaming is up, it runs UpdateAMThread, then arms the retry alarm, stores the
 * next time and stops itself.
 */
public class UpdateAMService extends Service implements UpdateAMListener {
	private static final String TAG = "UpdateAMService";

	/**
	 * Non-null while a check runs. Read and cleared only under the service lock.
	 */
	private UpdateAMState mState;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onStartCommand()");
		synchronized (this) {
			if (mState != null) {
				// The running check will schedule and stop the service itself.
				return START_NOT_STICKY; // a check is already running
			}
			long now = SystemClock.elapsedRealtime();
			long nextCheckTime = UpdateUtility.getNextUpdateAMTime(this);
			// As UpdateAppService: due when the stored time has passed or lies further ahead
			// than the success interval; otherwise wait the time that remains.
			if ((nextCheckTime - now) > 0 && (nextCheckTime - now) <= Constants.UPDATE_AM_SUCCESS_NEXT_INTERVAL) {
				schedule(nextCheckTime - now);
				return START_NOT_STICKY;
			}
			// No network or roaming counts as a failed try: retry in one hour.
			if (!PlatformUtility.isNetworkAvailable(this) || PlatformUtility.isNetworkRoaming(this)) {
				schedule(Constants.UPDATE_AM_FAILURE_NEXT_INTERVAL);
				return START_NOT_STICKY;
			}
			mState = new UpdateAMState();
			mState.setUpdateAMListener(this);
			// The thread reports back through updatingChanged.
			new UpdateAMThread(this, mState, getPackageName(), AMUtility.getVersionCode(this, getPackageName())).start();
		}
		return START_NOT_STICKY;
	}

	public void updatingChanged(UpdateAMState state) {
		// Only the finished state schedules. Intermediate states are ignored.
		if (state.getState() != UpdateAMState.State.FINISHED) {
			return;
		}
		UpdateAMState.Result result = state.getResult();
		// "No new version" comes back as a failure with a message; it too is a completed check.
		boolean answered = result == UpdateAMState.Result.SUCCESS || result == UpdateAMState.Result.DOWNLOADED
				|| (result == UpdateAMState.Result.FAILURE && state.getResultData() instanceof String
						&& state.getResultData().equals(getString(R.string.update_am_no_new_version_text,
								AMUtility.getVersionName(this))));
		synchronized (this) {
			mState = null;
			// schedule also stops the service.
			schedule(answered ? Constants.UPDATE_AM_SUCCESS_NEXT_INTERVAL : Constants.UPDATE_AM_FAILURE_NEXT_INTERVAL);
		}
	}

	/** Arms the retry alarm to UpdateReceiver, stores the time and stops. */
	private void schedule(long wakeUp) {
		// Elapsed realtime matches the ELAPSED_REALTIME_WAKEUP alarm type, which wakes the device.
		long nextCheckTime = SystemClock.elapsedRealtime() + wakeUp;
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(Constants.ACTION_UPDATE_AM_RETRY);
		alarmIntent.setClassName(getPackageName(), UpdateReceiver.class.getName());
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheckTime,
				PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT));
		UpdateUtility.setNextUpdateAMTime(this, nextCheckTime);
		// Every path that does not leave a check running ends here, so the service does not stay
		// up between checks.
		stopSelf();
	}
}

/*
 * Runs a license check for the package named in the calling intent and hands the outcome back to
 * the caller. onCreate validates the extras and, for SDK versions above 1, first asks for
 * confirmation; for version 1, onResume starts a LicensingThread directly. The thread reports
 * through licensingChanged, which posts mUpdateRunnable to the main-thread Handler so update() can
 * swap dialogs there. On success the IMEI, license data and signature are returned with RESULT_OK;
 * every other exit leaves RESULT_CANCELED. The login and purchase sub-activities start a fresh
 * check when they return without cancelling, and mState is shared by all of these paths and saved
 * across recreation.
 */
package net.renvifen.hamiapps.am.license;

import static net.renvifen.hamiapps.am.Constants.ACTION_CHECK_LICENSE;
import static net.renvifen.hamiapps.am.Constants.ACTION_LOGIN;
import static net.renvifen.hamiapps.am.Constants.ACTION_PURCHASE_LICENSE;
import static net.renvifen.hamiapps.am.Constants.KEY_INT_LICENSE_TYPE;
import static net.renvifen.hamiapps.am.Constants.KEY_INT_SDK_VERSION;
import static net.renvifen.hamiapps.am.Constants.KEY_STRING_IMEI;
import static net.renvifen.hamiapps.am.Constants.KEY_STRING_LICENSE_DATA;
import static net.renvifen.hamiapps.am.Constants.KEY_STRING_LICENSE_SIGNATURE;
import static net.renvifen.hamiapps.am.Constants.KEY_STRING_PACKAGE_NAME;
import static net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
import static net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

/**
 * Checks the license of an app and returns the license data to the caller.
 */
public class LicenseActivity extends Activity implements LicensingListener {
	private static final String TAG = LicenseActivity.class.getSimpleName();
	
	/**
	 * The check in progress, or null when none has started or after a cancel; its listener is set
	 * on resume and cleared on pause and cancel.
	 */
	private LicensingState mState;

	/**
	 * Bundle key under which mState is saved; the restore casts it back, so LicensingState must be
	 * Serializable.
	 */
	private static final String LICENSING_STATE_KEY = "licensingState";
	
	private String mAction;
	private String mPackageName;
	private int mLicenseType;
	private int mSDKVersion;

	/**
	 * Dialog ids for showDialog/removeDialog; DIALOG_NONE marks that update() has shown nothing.
	 */
	private static final int DIALOG_NONE = 0;
	private static final int DIALOG_RUNNING = 1;
	private static final int DIALOG_NO_LOGIN = 2;
	private static final int DIALOG_NO_ORDER = 3;
	private static final int DIALOG_ORDER_EXPIRED = 4;
	private static final int DIALOG_FAILURE = 5;
	private static final int DIALOG_INIT_CONFIRM = 6;

	/**
	 * Tell onActivityResult whether the login or the purchase activity returned.
	 */
	private static final int MAIN_ACTIVITY_LOGIN_REQUEST_CODE = 1;
	private static final int MAIN_ACTIVITY_PURCHASE_LICENSE_REQUEST_CODE = 2;

	/**
	 * Dialog last shown by update(), so onPause can dismiss it; the init-confirm dialog is not
	 * recorded here.
	 */
	private int mShowedDialog;

	/**
	 * Set when a login or purchase activity returns RESULT_CANCELED; onStart then finishes and
	 * onResume starts no check.
	 */
	private boolean mMustFinish;
	
	/**
	 * The listener is detached before requestCancel so the cancelled state cannot post more
	 * updates; finishing keeps the RESULT_CANCELED set in onCreate.
	 */
	private DialogInterface.OnCancelListener mOnCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {	
			if(LOG_DEBUG) AMLog.d(TAG,"onCancel()");

			if(mState != null){
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
			
			finish();
		}
	};	
	
	/**
	 * Same teardown as mOnCancel, used by the Close and Exit buttons.
	 */
	private DialogInterface.OnClickListener mOnClose = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			if(mState != null) {
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
			
			finish();
		}
	};

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread
	 * even if licensingChanged is called from the worker.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			if(LOG_DEBUG) AMLog.d(TAG,"mUpdateRunnable.run()");
			
			// A cancel may null mState between the post and this run; the guard keeps update()
			// from dereferencing null.
			if(mState != null)
				update();
		}
	};
	
	/**
	 * Updates the UI based on the current state.
	 */
	private void update() {
		if(LOG_DEBUG) AMLog.d(TAG,"update()");

		// Removing rather than dismissing forces the next showDialog to rebuild the dialog, so the
		// failure dialog reads the current error string.
		this.removeDialog(DIALOG_RUNNING);
		this.removeDialog(DIALOG_NO_LOGIN);
		this.removeDialog(DIALOG_NO_ORDER);
		this.removeDialog(DIALOG_ORDER_EXPIRED);
		this.removeDialog(DIALOG_FAILURE);
		
		mShowedDialog = DIALOG_NONE;
		
		// RUNNING shows the progress dialog and FINISHED maps the result to a dialog or to
		// returning; any other state leaves no dialog.
		switch(mState.getState()) {
		case RUNNING:
			this.showDialog(DIALOG_RUNNING);
			mShowedDialog = DIALOG_RUNNING;
			break;
		case FINISHED:
			switch(mState.getResult()) {
			case NO_LOGIN:
				this.showDialog(DIALOG_NO_LOGIN);
				mShowedDialog = DIALOG_NO_LOGIN;
				break;
			case NO_ORDER:
				this.showDialog(DIALOG_NO_ORDER);
				mShowedDialog = DIALOG_NO_ORDER;
				break;
			case ORDER_EXPIRED:
				this.showDialog(DIALOG_ORDER_EXPIRED);
				mShowedDialog = DIALOG_ORDER_EXPIRED;
				break;
			case SUCCESS:
				Intent intent = new Intent();
				intent.putExtra(KEY_STRING_IMEI,PlatformUtility.getIMEI(this));
				intent.putExtra(KEY_STRING_LICENSE_DATA,mState.getLicenseData());
				intent.putExtra(KEY_STRING_LICENSE_SIGNATURE, mState.getLicenseSignature());
				// Replaces the RESULT_CANCELED default from onCreate, so only this path reports
				// success.
				setResult(Activity.RESULT_OK,intent);
				finish();
				break;
			case FAILURE:
				this.showDialog(DIALOG_FAILURE);
				mShowedDialog = DIALOG_FAILURE;
				break;
			}
			break;
		}
	}

	public void licensingChanged(LicensingState state) {
		if(LOG_DEBUG) AMLog.d(TAG,"licensingChanged()");

		// Only the current state redraws the UI; callbacks from a state already replaced or
		// cancelled are logged as "Previous" and ignored.
		if(state != null && state == mState){
			if(LOG_DEBUG) AMLog.d(TAG,"Now");
			mHandler.post(mUpdateRunnable);
		}
		else{
			if(LOG_DEBUG) AMLog.d(TAG,"Previous");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(LOG_DEBUG) AMLog.d(TAG,"onCreate()");
	
		// Default result, so any finish before a successful check reports cancelled.
		this.setResult(Activity.RESULT_CANCELED);

		super.onCreate(savedInstanceState);

		mShowedDialog = DIALOG_NONE;
		
		Intent intent = getIntent();
		mAction = intent.getAction();
		mPackageName = intent.getStringExtra(KEY_STRING_PACKAGE_NAME);
		// The defaults -1 and 0 make a missing extra fail the checks below.
		mLicenseType = intent.getIntExtra(KEY_INT_LICENSE_TYPE, -1);
		mSDKVersion = intent.getIntExtra(KEY_INT_SDK_VERSION, 0);

		if(LOG_VERBOSE) AMLog.v(TAG,"Action="+mAction);
		if(LOG_VERBOSE) AMLog.v(TAG,"PackageName="+mPackageName);
		if(LOG_VERBOSE) AMLog.v(TAG,"LicenseType="+mLicenseType);
		if(LOG_VERBOSE) AMLog.v(TAG,"SDKVersion="+mSDKVersion);

		/* Check Intent parameters */
		if(mAction == null || !mAction.equals(ACTION_CHECK_LICENSE)){
			// finish() only schedules the close, so the rest of onCreate still runs after a failed
			// check.
			this.finish();
		}
		
		if(mPackageName == null || mPackageName.length() <= 0)
			this.finish();
		
		if(mLicenseType < 0)
			this.finish();
		
		if(mSDKVersion <= 0)
			this.finish();
		
		mState = null;		
		mMustFinish = false;
		
		// On recreation the saved state is restored; on a fresh start, SDK versions above 1 wait
		// for the confirm dialog, while version 1 is started in onResume.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(LICENSING_STATE_KEY)) {
				mState = (LicensingState)savedInstanceState.getSerializable(LICENSING_STATE_KEY);
			}
		}
		else{
			if(mSDKVersion > 1){
				this.showDialog(DIALOG_INIT_CONFIRM);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(LOG_DEBUG) AMLog.d(TAG,"onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		if(LOG_DEBUG) AMLog.d(TAG,"onStart()");
		super.onStart();
		
		// Finishes here once a sub-activity returned cancelled.
		if(mMustFinish)
			this.finish();
	}
	
	@Override
	protected void onResume() {
		if(LOG_DEBUG) AMLog.d(TAG,"onResume()");
	
		super.onResume();

		// With a state present, the listener is reattached and update() redraws its dialog; with
		// none, only SDK version 1 starts a check here, since later versions wait for the confirm
		// button.
		if(!mMustFinish){
			if(mState != null) {
				mState.setLicensingListener(this);
				update();
			}
			else{
				if(mSDKVersion == 1){
					mState = new LicensingState();
					mState.setLicensingListener(this);
					new LicensingThread(this, mState, mPackageName, mLicenseType).start();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		if(LOG_DEBUG) AMLog.d(TAG,"onPause()");
		
		// Detaching stops callbacks while hidden, and dropping a pending update keeps it from
		// running paused; onResume redraws from the state.
		if(mState != null)
			mState.setLicensingListener(null);
		
		mHandler.removeCallbacks(mUpdateRunnable);
		
		// Dismisses only the dialog recorded by update(); the init-confirm dialog is left to the
		// framework.
		if(mShowedDialog != DIALOG_NONE)
			dismissDialog(mShowedDialog);
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		if(LOG_DEBUG) AMLog.d(TAG,"onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if(LOG_DEBUG) AMLog.d(TAG,"onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(LOG_DEBUG) AMLog.d(TAG,"onKeyDown()");

		// Back cancels the running check before super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			if(mState != null){
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(LOG_DEBUG) AMLog.d(TAG,"onSaveInstanceState()");

		super.onSaveInstanceState(outState);
		// mState may be null here; it is then restored as null and nothing is redrawn until a
		// check starts.
		outState.putSerializable(LICENSING_STATE_KEY, mState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(LOG_DEBUG) AMLog.d(TAG,"onActivityResult()");

		// Cancelling sets mMustFinish; otherwise a new state and thread replace the old check,
		// whose progress reaches the UI through licensingChanged.
		if(requestCode == MAIN_ACTIVITY_LOGIN_REQUEST_CODE){
			if(LOG_DEBUG) AMLog.d(TAG,"MAIN_ACTIVITY_LOGIN_REQUEST_CODE");

			if(resultCode == Activity.RESULT_CANCELED){
				mMustFinish = true;
				return;
			}
					
			/* Retry LicensingThread */
			mState = new LicensingState();
			mState.setLicensingListener(this);
			new LicensingThread(this,mState,mPackageName,mLicenseType).start();
		}
		else if(requestCode == MAIN_ACTIVITY_PURCHASE_LICENSE_REQUEST_CODE){
			if(LOG_DEBUG) AMLog.d(TAG,"MAIN_ACTIVITY_PURCHASE_LICENSE_REQUEST_CODE");

			if(resultCode == Activity.RESULT_CANCELED){
				mMustFinish = true;
				return;
			}

			/* Retry LicensingThread */
			mState = new LicensingState();
			mState.setLicensingListener(this);
			new LicensingThread(this,mState,mPackageName,mLicenseType).start();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(LOG_DEBUG) AMLog.d(TAG,"onCreateDialog()");

		// Called the first time each id is shown after update() removed it, so dialogs built from
		// mState reflect its current values.
		switch(id) {
		case DIALOG_RUNNING: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.license_waiting_text));
			dialog.setTitle(this.getString(R.string.license_checking_license_text));
			dialog.setOnCancelListener(mOnCancel);
			return dialog;
		}
		case DIALOG_FAILURE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The error message is read once when the dialog is built; update() removes the dialog
			// each time so it is rebuilt.
			if(mState != null)
				builder.setMessage(mState.getErrorString());
			builder.setPositiveButton(this.getString(R.string.license_close_text), mOnClose);
			builder.setOnCancelListener(mOnCancel);
			AlertDialog dialog = builder.create();
			return dialog;
		}
		case DIALOG_NO_LOGIN: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.license_no_login_error));
			// OK cancels the current check and opens the login activity in this package; its
			// result returns to onActivityResult with the login request code.
			builder.setPositiveButton(this.getString(R.string.license_ok_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mState != null){
						mState.setLicensingListener(null);
						mState.requestCancel();
						mState = null;
					}
					
					Intent intent = new Intent();
					intent.setAction(ACTION_LOGIN);
					intent.putExtra(KEY_INT_SDK_VERSION, mSDKVersion);
					intent.setClassName(getPackageName(), getPackageName()+".user.LoginActivity");
					startActivityForResult(intent, MAIN_ACTIVITY_LOGIN_REQUEST_CODE);
				} 
			});
			builder.setNegativeButton(this.getString(R.string.license_close_text), mOnClose);
			builder.setOnCancelListener(mOnCancel);
			AlertDialog dialog = builder.create();
			return dialog;
		}
		case DIALOG_NO_ORDER: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.license_no_order_error));
			// OK cancels the current check and opens the purchase activity with the caller's
			// package name and license type.
			builder.setPositiveButton(this.getString(R.string.license_ok_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mState != null){
						mState.setLicensingListener(null);
						mState.requestCancel();
						mState = null;
					}
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PURCHASE_LICENSE);
					intent.setClassName(getPackageName(), getPackageName()+".license.PurchaseActivity");
					intent.putExtra(KEY_INT_SDK_VERSION, mSDKVersion);
					intent.putExtra(KEY_STRING_PACKAGE_NAME, mPackageName);
					intent.putExtra(KEY_INT_LICENSE_TYPE, mLicenseType);
					startActivityForResult(intent, MAIN_ACTIVITY_PURCHASE_LICENSE_REQUEST_CODE);
				} 
			});
			builder.setNegativeButton(this.getString(R.string.license_close_text), mOnClose);
			builder.setOnCancelListener(mOnCancel);
			AlertDialog dialog = builder.create();
			return dialog;
		}
		// Handled like a missing order: OK leads to the same purchase activity and request code.
		case DIALOG_ORDER_EXPIRED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(this.getString(R.string.license_order_expired_error));
			builder.setPositiveButton(this.getString(R.string.license_ok_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mState != null){
						mState.setLicensingListener(null);
						mState.requestCancel();
						mState = null;
					}
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PURCHASE_LICENSE);
					intent.setClassName(getPackageName(), getPackageName()+".license.PurchaseActivity");
					intent.putExtra(KEY_INT_SDK_VERSION, mSDKVersion);
					intent.putExtra(KEY_STRING_PACKAGE_NAME, mPackageName);
					intent.putExtra(KEY_INT_LICENSE_TYPE, mLicenseType);
					startActivityForResult(intent, MAIN_ACTIVITY_PURCHASE_LICENSE_REQUEST_CODE);
				} 
			});
			builder.setNegativeButton(this.getString(R.string.license_close_text), mOnClose);
			builder.setOnCancelListener(mOnCancel);
			AlertDialog dialog = builder.create();
			return dialog;
		// Continue cancels any earlier state and starts a new check with this activity as
		// listener; Exit and cancel finish with RESULT_CANCELED.
		case DIALOG_INIT_CONFIRM: {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(this.getString(R.string.license_init_confirm));
			builder2.setPositiveButton(this.getString(R.string.license_continue_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mState != null){
						mState.setLicensingListener(null);
						mState.requestCancel();
						mState = null;
					}
					
					/* Start LicensingThread */
					mState = new LicensingState();
					mState.setLicensingListener(LicenseActivity.this);
					new LicensingThread(LicenseActivity.this,mState,mPackageName,mLicenseType).start();
				} 
			});
			builder2.setNegativeButton(this.getString(R.string.license_exit_text), mOnClose);
			builder2.setOnCancelListener(mOnCancel);
			AlertDialog dialog2 = builder2.create();
			return dialog2;			
		}
		}
		// Unknown ids get no dialog.
		return null;
	}
}

/*
 * Runs one MIM operation (remove license, download app and license, download app, or license only)
 * over a list of comma-separated global order ids taken from the launching Intent, and reports the
 * outcome through setResult. If the background flag is 1, the work goes to MIMLicensingService and
 * the activity finishes at once. Otherwise a MIMLicensingState is created, the activity registers
 * as its listener, and a MIMLicensingThread is started. Each licensingChanged call posts
 * mUpdateRunnable; update then reads the state and either shows a result dialog or acts on the
 * finished item. mState is shared by callbacks, lifecycle methods and dialog listeners, is saved
 * across recreation, and is detached in onPause and reattached in onResume.
 */
package net.renvifen.hamiapps.am.mim;

import static net.renvifen.hamiapps.am.mim.Constants.LOG_DEBUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;

/**
 * <p>This Activity performs MIM operations for one or more items, for example to 
 * <p> @1. remove license of applications, 
 * <p> @2. download app and license of applications, 
 * <p> @3. download license of applications.
 * 
 * To use this Activity, you must follow the declarations below. 
 * <pre class="prettyprint">
 * Intent injectIntent = new Intent(Constants.ACTION_MIM_INJECT);
 * injectIntent.putExtra(Constants.KEY_INT_OPCODE, your defined opcode here); 
 * injectIntent.putExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID, comma seperated global order id here); 
 * injectIntent.putExtra(Constants.KEY_STRING_DISPLAY_NAME, comma seperated display name here); 
 * startActivity(injectIntent); 
 * </pre>
 * 
 * To get the result of the Activity, you can just define 
 * <pre class="prettyprint">
 * onActivityResult(int requestCode, int resultCode, Intent data)
 * </pre> 
 * and the result codes are defined as follow. 
 * 
 * @see {@link MIMResultCode#RESULT_OK}
 * @see {@link MIMResultCode#RESULT_FAULIRE_NO_ORDER}
 * @see {@link MIMResultCode#RESULT_FAULIRE_ORDER_EXPIRE}
 * @see {@link MIMResultCode#RESULT_FAULIRE_OTHERS}
 * @see {@link MIMResultCode#RESULT_CANCELED}
 */
public class MIMInjectActivity extends Activity implements MIMLicensingListener {
	private static final String TAG = MIMInjectActivity.class.getSimpleName();
	
	/**
	 * Bundle key for mState, so a recreated activity picks up the same licensing state instead of
	 * starting a new thread.
	 */
	private static final String LICENSING_STATE_KEY = "licensingState";
	
	/**
	 * Ids passed to showDialog and onCreateDialog; they must differ from DIALOG_NONE (0), which
	 * onPause reads as "nothing to dismiss".
	 */
	private static final int DIALOG_NO_ORDER = 0x01;
	private static final int DIALOG_ORDER_EXPIRED = 0x02;
	private static final int DIALOG_FAILURE = 0x03;
	private static final int DIALOG_PARAMETER_ERROR = 0x04;
	private static final int DIALOG_NONE = 0;

	
	/**
	 * The Handler is built during construction on the main thread, so posted runnables run there
	 * and update can touch views.
	 */
	private final Handler mHandler = new Handler();
	
	private TextView mDisplayView;
	private TextView mProgressView;
	
	/**
	 * Id of the last dialog shown, so onPause can dismiss it; it is DIALOG_NONE until update or a
	 * parameter error shows one.
	 */
	private int mShowedDialog;
	
	/**
	 * Dismissing a dialog without its button: the listener is detached before requestCancel so no
	 * later callback reaches this activity, and mState is cleared so a pending mUpdateRunnable
	 * does nothing.
	 */
	private DialogInterface.OnCancelListener mOnCancel = new DialogInterface.OnCancelListener() {	
		@Override
		public void onCancel(DialogInterface dialog) {
			if (LOG_DEBUG) {
				AMLog.d(TAG, "onCancel()");
			}
			
			if (mState != null) {
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
			
			finish();
		}
	};
	
	/**
	 * The Close button does the same teardown as mOnCancel, so closing and cancelling both stop
	 * the operation and finish.
	 */
	private DialogInterface.OnClickListener mOnClose = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (mState != null) {
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
			
			finish();
		}   	
	};
	
	/**
	 * Runs on the main thread after licensingChanged posts it; the null check covers a cancel that
	 * cleared mState after the post.
	 */
	private final Runnable mUpdateRunnable = new Runnable() {	
		@Override
		public void run() {
			if (LOG_DEBUG) {
				AMLog.d(TAG, "mUpdateRunnable.run()");
			}
			
			if (mState != null) {
				update();
			}
		}
	};
	
	/**
	 * Null means no operation is running here, either because none was started, it was cancelled,
	 * or the work went to the service.
	 */
	private MIMLicensingState mState = null;
	
	private String mAction = null;
	private int mOpcode = -1;
	private String[] mGlobalOrderId = null;
	private String[] mDisplayName = null;
	/**
	 * 1 sends the work to MIMLicensingService; any other value runs it in this activity.
	 */
	private int isBackground = 0;

	/**
	 * Makes requestApkAndLicense run only on the first onResume, so a later resume with no state
	 * does not start the operation again.
	 */
	private boolean isFirst = true;
	
	/**
	 * Acts only when the state is FINISHED; other states leave the screen as it is. Each failure
	 * result shows its dialog and sets a failure result but leaves the activity open until the
	 * user closes the dialog.
	 */
	private void update() {
		if (LOG_DEBUG) {
    		AMLog.d(TAG, "update()");
    	}
		
		switch (mState.getState()) {
		case FINISHED:
			switch (mState.getResult()) {
			case NO_ORDER:
				showDialog(DIALOG_NO_ORDER);
				mShowedDialog = DIALOG_NO_ORDER;
				setResult(MIMResultCode.RESULT_FAULIRE_NO_ORDER);
				break;
				
			case ORDER_EXPIRED:
				showDialog(DIALOG_ORDER_EXPIRED);
				mShowedDialog = DIALOG_ORDER_EXPIRED;
				setResult(MIMResultCode.RESULT_FAULIRE_ORDER_EXPIRE);
				break;
				
			case SUCCESS:
				if (mGlobalOrderId != null) {
					MIMLicenseInfo licenseInfo = mState.getMIMLicesneInfo(); 
	    			if (licenseInfo == null) {
	    				licenseInfo = new MIMLicenseInfo();
	    			}
	    			
					// processId is the zero-based index of the finished item; for example,
					// processId 1 of ids "7,8,9" shows "2 / 3".
					int processId = mState.getProcessId();
					mProgressView.setText((processId + 1)+ " / " + mGlobalOrderId.length);
					String displayName = null;
					// mDisplayName may be null when onCreate dropped it for a count mismatch, so
					// the name falls back to null.
					if (mDisplayName != null && processId < mDisplayName.length) {
						displayName = mDisplayName[processId];
					}
					mDisplayView.setText(displayName);
					
					if (mOpcode == MIMOpcode.REMOVE_LICENSE) {
						if (licenseInfo.mPackageName != null && licenseInfo.mPackageName.length() > 0) {
	        				LicenseUtility.removeLicense(this, licenseInfo.mPackageName);
	        			}
					} else if (mOpcode == MIMOpcode.REQUEST_APK || mOpcode == MIMOpcode.REQUEST_APK_AND_LICENSE) {
						// The APK URL is looked up per order id; with no URL nothing is
						// downloaded. The title falls back to the license's product title when no
						// display name exists.
						String downloadUrl = MIMUtility.getApkUrl(this, mGlobalOrderId[processId]);
						if (downloadUrl != null) {
							AMUtility.downloadApp(this, licenseInfo.mPackageName, licenseInfo.mVersionCode, 
								downloadUrl, licenseInfo.mPackageName, 
								displayName == null?licenseInfo.mProductTitle:displayName);
						}
					} else if (mOpcode == MIMOpcode.REQUEST_LICENSE) {
						// License-only requests need no further action here
					}
					// Only the last id ends the activity; for example, with 3 ids, processId 2
					// sets RESULT_OK and finishes. Earlier items wait for the next callback.
					if (mGlobalOrderId.length - 1 == processId) {
						setResult(MIMResultCode.RESULT_OK);
						finish();
					}
				}
				break;
				
			case FAILURE:
				showDialog(DIALOG_FAILURE);
				mShowedDialog = DIALOG_FAILURE;
				setResult(MIMResultCode.RESULT_FAULIRE_OTHERS);
				break;
			}
			break;
		}
	}
	
	@Override
	public void licensingChanged(MIMLicensingState state) {
		if (LOG_DEBUG) {
    		AMLog.d(TAG, "licensingChanged()");
    	}
		// Only the current state triggers an update; callbacks from a state that was cancelled or
		// replaced are logged and ignored. Posting runs update on the handler's thread.
		if (state != null && state == mState) {
			if (LOG_DEBUG) {
	    		AMLog.d(TAG, "Now");
	    	}
			mHandler.post(mUpdateRunnable);
		} else {
			if (LOG_DEBUG) {
	    		AMLog.d(TAG, "Previous");
	    	}
		}
	}
	
	private void requestApkAndLicense() {
		if (LOG_DEBUG) {
    		AMLog.d(TAG, "requestApkAndLicense()");
    	}
		// Does nothing when the opcode or ids are missing; onResume already reports that case as a
		// parameter error.
		if (mOpcode != -1 && mGlobalOrderId != null) {
			if(MIMOpcode.isOpcodeDefined(mOpcode)) {
				// The service receives the already split String arrays, not the original comma
				// strings, and the activity finishes without waiting for the result.
				if (isBackground == 1) {
					Intent intent = new Intent(this, MIMLicensingService.class);
					intent.putExtra(Constants.KEY_INT_OPCODE, mOpcode);
					intent.putExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID, mGlobalOrderId);
					intent.putExtra(Constants.KEY_STRING_DISPLAY_NAME, mDisplayName);
					startService(intent);
					finish();
				} else {
					mState = new MIMLicensingState();
					mState.setLicensingListener(this);
					new MIMLicensingThread(this, mState, mOpcode, mGlobalOrderId, 0).start();
				}
			} else {
				// An unknown opcode gets the same error dialog and result as missing parameters.
				mShowedDialog = DIALOG_PARAMETER_ERROR;
				showDialog(DIALOG_PARAMETER_ERROR);
				setResult(MIMResultCode.RESULT_FAULIRE_OTHERS);
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onCreate()");
    	}
    	
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mim_progress_activity);
        
        mDisplayView = (TextView) findViewById(R.id.mim_display_name_textview);
        mProgressView = (TextView) findViewById(R.id.mim_process_textview);
        mShowedDialog = DIALOG_NONE;
        
        Intent intent = getIntent();
        
        mAction = intent.getAction();
        mOpcode = intent.getIntExtra(Constants.KEY_INT_OPCODE, -1);
		String globalOrderIds = intent.getStringExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID);
		if (globalOrderIds != null) {
			// For example, "1,2,3" gives three ids; String.split drops trailing empty parts, so
			// "1,2," gives two.
			mGlobalOrderId = globalOrderIds.split(",");
		}
		String displayNames = intent.getStringExtra(Constants.KEY_STRING_DISPLAY_NAME);
		if (displayNames != null && displayNames.length() >= 0) {
			mDisplayName = displayNames.split(",");
		}
		isBackground = intent.getIntExtra(Constants.KEY_INT_BACKGROUND_SERVICE, 0);
        
        // A restored state is reattached as listener in onResume instead of starting a new thread.
        if (savedInstanceState != null && savedInstanceState.containsKey(LICENSING_STATE_KEY)) {
        	mState = (MIMLicensingState) savedInstanceState.getSerializable(LICENSING_STATE_KEY);
        }
        // The counter appears only for more than one id; for example, 3 ids start at "0 / 3".
        if (mGlobalOrderId != null && mGlobalOrderId.length > 1) {
        	mProgressView.setText("0" + " / " + mGlobalOrderId.length);
        } else {
        	mProgressView.setVisibility(View.GONE);
        }
        // Names are kept only when their count matches the ids; for example, ids "1,2,3" with
        // names "a,b" drop all names and hide the name view.
        if (mDisplayName != null && (mGlobalOrderId == null || mDisplayName.length != mGlobalOrderId.length)) {
    		//Wrong setting, we assume you don't want to use displayname
    		mDisplayName = null;
    	}
        if (mDisplayName != null && mDisplayName.length >= 1) {
        	mDisplayView.setText(mDisplayName[0]);
        } else {
        	mDisplayView.setVisibility(View.GONE);
        }
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onNewIntent()");
    	}
    	super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onStart()");
    	}
    	super.onStart();
    }

    @Override
    protected void onResume() {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onResume()");
    	}
    	super.onResume();
    	
    	// Calls update directly because callbacks that arrived while paused were dropped: the
    	// listener was null and pending runnables were removed.
    	if (mState != null) {
    		mState.setLicensingListener(this);
    		update();
    	} else if (Constants.ACTION_MIM_INJECT.equals(mAction)){
    		if (mOpcode == -1 || mGlobalOrderId == null) {
    			mShowedDialog = DIALOG_PARAMETER_ERROR;
    			showDialog(DIALOG_PARAMETER_ERROR);
    			setResult(MIMResultCode.RESULT_FAULIRE_OTHERS);
        		return;
    		}
    		
    		if (isFirst) {
    			requestApkAndLicense();
    		}
    		
    		isFirst = false;
    	} else {
    		mShowedDialog = DIALOG_PARAMETER_ERROR;
			showDialog(DIALOG_PARAMETER_ERROR);
			setResult(MIMResultCode.RESULT_FAULIRE_OTHERS);
    		return;
    	}
    }

    @Override
    protected void onPause() {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onPause()");
    	}
    	
    	// Detaching the listener and removing the pending runnable stops updates while paused;
    	// onResume catches up by calling update.
    	if (mState != null) {
    		mState.setLicensingListener(null);
    	}
    	
    	mHandler.removeCallbacks(mUpdateRunnable);
        
    	if (mShowedDialog != DIALOG_NONE) {
    		dismissDialog(mShowedDialog);
    	}
    	
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onStop()");
    	}
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onDestroy()");
    	}
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onKeyDown()");
    	}
    	// Back cancels any running operation and sets RESULT_CANCELED; super.onKeyDown then
    	// handles the key as usual.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mState != null) {
				mState.setLicensingListener(null);
				mState.requestCancel();
				mState = null;
			}
    		setResult(MIMResultCode.RESULT_CANCELED);
    	}
    	return super.onKeyDown(keyCode, event);
   	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	if (LOG_DEBUG) {
    		AMLog.d(TAG, "onSaveInstanceState()");
    	}
    	super.onSaveInstanceState(outState);
    	
    	// A null mState is stored as well; onCreate then finds the key and restores null.
    	outState.putSerializable(LICENSING_STATE_KEY, mState);
    	
    	// Drops the managed dialogs so they are not restored with stale content; after recreation,
    	// update shows them again from the restored state.
    	removeDialog(DIALOG_NO_ORDER);
    	removeDialog(DIALOG_ORDER_EXPIRED);
    	removeDialog(DIALOG_FAILURE);
    	removeDialog(DIALOG_PARAMETER_ERROR);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (LOG_DEBUG) {
    		AMLog.d(TAG, "onConfigurationChanged()");
    	}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		if (LOG_DEBUG) {
    		AMLog.d(TAG, "onCreateDialog()");
    	}
		Dialog dialog = null;
        
        // Every dialog uses mOnClose for its button and mOnCancel for cancel, so each way out
        // cancels the operation and finishes.
        switch (dialogId) {
        case DIALOG_NO_ORDER:
        	AlertDialog.Builder noOrderBuilder = new AlertDialog.Builder(this);
            noOrderBuilder.setMessage(getString(R.string.license_no_order_error));
            noOrderBuilder.setPositiveButton(getString(R.string.license_close_text), mOnClose);
            noOrderBuilder.setOnCancelListener(mOnCancel);
            
            dialog = noOrderBuilder.create();
            break;
        case DIALOG_ORDER_EXPIRED:
        	AlertDialog.Builder orderExpiredBuilder = new AlertDialog.Builder(this);
            orderExpiredBuilder.setMessage(getString(R.string.license_order_expired_error));
            orderExpiredBuilder.setPositiveButton(getString(R.string.license_close_text), mOnClose);
            orderExpiredBuilder.setOnCancelListener(mOnCancel);
            
            dialog = orderExpiredBuilder.create();
            break;
        case DIALOG_FAILURE:
        	AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
        	// The failure message is read from mState when the dialog is built; with no state, the
        	// dialog shows only the Close button.
        	if(mState != null) {
            	failureBuilder.setMessage(mState.getErrorString());
        	}
        	failureBuilder.setPositiveButton(getString(R.string.license_close_text), mOnClose);
            failureBuilder.setOnCancelListener(mOnCancel);
            
            dialog = failureBuilder.create();
            break;
        case DIALOG_PARAMETER_ERROR:
        	AlertDialog.Builder parameterErrorBuilder = new AlertDialog.Builder(this);
        	parameterErrorBuilder.setMessage(R.string.mim_parameter_error_msg);
            parameterErrorBuilder.setPositiveButton(getString(R.string.license_close_text), mOnClose);
            parameterErrorBuilder.setOnCancelListener(mOnCancel);
            
            dialog = parameterErrorBuilder.create();
            break;
        }
                
        return dialog;
	}
}

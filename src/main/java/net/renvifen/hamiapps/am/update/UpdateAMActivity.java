/*
 * Runs a version check for this app's own package and guides the user through the outcome with
 * managed dialogs. An SDK version of 1 or less, including a missing extra read as 0, starts the
 * check in onResume; a higher one first asks through the init dialog. An UpdateAMThread shares an
 * UpdateAMState with the activity and reports back through updatingChanged, which posts to the
 * handler so update() turns the state and result into a dialog. The state survives recreation
 * through the saved bundle, and each exit path detaches the listener, requests cancel and clears
 * mState.
 */
package net.renvifen.hamiapps.am.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class UpdateAMActivity extends Activity implements UpdateAMListener {

    private static final String TAG = UpdateAMActivity.class.getSimpleName();

    /**
     * Managed dialog ids; DIALOG_NONE means no result dialog is tracked in mShowedDialog.
     */
    private static final int DIALOG_NONE              = 0;
    private static final int DIALOG_RUNNING           = 1;
    private static final int DIALOG_CONFIRM_INSTALL   = 2;
    private static final int DIALOG_NO_NEW_VERSION    = 3;
    private static final int DIALOG_FAILURE           = 4;
    private static final int DIALOG_SUCCESS           = 5;
    private static final int DIALOG_INIT_CONFIRM      = 6;

    private static final String UPDATE_AM_STATE_KEY = "updateAMState";

    /**
     * mAction and mSDKVersion hold the last accepted intent so onNewIntent can tell whether a new
     * request arrived.
     */
    private String mAction;
    private int mSDKVersion;
    /**
     * Id of the dialog update() last showed, so onPause can dismiss it; DIALOG_INIT_CONFIRM is
     * never stored here.
     */
    private int mShowedDialog;
    /**
     * Current check state; null means no check is attached. Callbacks are compared against it by
     * identity, so setting it to null makes later reports from the old state fall into the ignored
     * branch of updatingChanged.
     */
    private UpdateAMState mState;

    /**
     * Cancelling any dialog by back or outside touch detaches the listener before requesting
     * cancel, so no further change reaches this activity, then closes it.
     */
    private DialogInterface.OnCancelListener mOnCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onCancel()"); }
            if (mState != null) {
                mState.setUpdateAMListener(null);
                mState.requestCancel();
                mState = null;
            }
            finish();
        }
    };

    /**
     * Same cleanup as mOnCancel, wired to the Close and Exit buttons.
     */
    private DialogInterface.OnClickListener mOnClose = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if (mState != null) {
                mState.setUpdateAMListener(null);
                mState.requestCancel();
                mState = null;
            }
            finish();
        }
    };

    private final Handler mHandler = new Handler();
    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG) { AMLog.d(TAG, "mUpdateRunnable.run()"); }
            // mState may have been cleared by a cancel between posting and running, so the refresh
            // is skipped in that case.
            if (mState != null) {
                update();
            }
        }
    };

    private void update() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "update()"); }
        
        // Removing rather than dismissing makes onCreateDialog rebuild each dialog on its next
        // show, so the failure text taken from the result data is always the current one;
        // DIALOG_INIT_CONFIRM is left alone.
        removeDialog(DIALOG_RUNNING);
        removeDialog(DIALOG_CONFIRM_INSTALL);
        removeDialog(DIALOG_NO_NEW_VERSION);
        removeDialog(DIALOG_FAILURE);
        removeDialog(DIALOG_SUCCESS);
        mShowedDialog = DIALOG_NONE;

        // Only RUNNING and FINISHED show anything; any other state leaves no dialog shown and
        // mShowedDialog at DIALOG_NONE. For example, FINISHED with result FAILURE shows
        // DIALOG_FAILURE.
        switch (mState.getState()) {
        case RUNNING:
            showDialog(DIALOG_RUNNING);
            mShowedDialog = DIALOG_RUNNING;
            break;
        case FINISHED:
            switch (mState.getResult()) {
            case DOWNLOADED:
                showDialog(DIALOG_CONFIRM_INSTALL);
                mShowedDialog = DIALOG_CONFIRM_INSTALL;
                break;
            case NO_NEW_VERSION:
                showDialog(DIALOG_NO_NEW_VERSION);
                mShowedDialog = DIALOG_NO_NEW_VERSION;
                break;
            case SUCCESS:
                showDialog(DIALOG_SUCCESS);
                mShowedDialog = DIALOG_SUCCESS;
                break;
            case FAILURE:
                showDialog(DIALOG_FAILURE);
                mShowedDialog = DIALOG_FAILURE;
                break;
            }
            break;
        }
    }

    /**
     * The identity check ignores reports from a state this activity already dropped or replaced; a
     * current report is posted to mHandler so update() runs on the thread that built the activity.
     */
    public void updatingChanged(UpdateAMState state) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "updatingChanged()"); }
        if (state != null && state == mState) {
            if (Constants.LOG_DEBUG) { AMLog.d(TAG, "Now"); }
            mHandler.post(mUpdateRunnable);
        } else {
            if (Constants.LOG_DEBUG) { AMLog.d(TAG, "Previous"); }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onCreate()"); }

        super.onCreate(savedInstanceState);

        mShowedDialog = DIALOG_NONE;
        Intent intent = getIntent();
        mAction = intent.getAction();
        mSDKVersion = intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, 0);
        if (Constants.LOG_VERBOSE) { AMLog.v(TAG, "Action=" + mAction); }
        if (Constants.LOG_VERBOSE) { AMLog.v(TAG, "SDKVersion=" + mSDKVersion); }
        // A wrong action or a negative SDK version closes the activity: a version of -1 finishes
        // it, while the default 0 goes on.
        if (mAction == null || !mAction.equals(Constants.ACTION_UPDATE_AM)) {
            finish();
        }
        if (mSDKVersion < 0) {
            finish();
        }

        mState = null;
        // On recreation the saved state, possibly null, is restored and onResume reattaches to it;
        // on a first start with a version above 1 the user must confirm before any check begins.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(UPDATE_AM_STATE_KEY)) {
                mState = (UpdateAMState)savedInstanceState.getSerializable(UPDATE_AM_STATE_KEY);
            }
        } else {
            if (mSDKVersion > 1) {
                showDialog(DIALOG_INIT_CONFIRM);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onNewIntent()"); }
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it.
        setIntent(intent);

        String action = intent.getAction();
        int SDKVersion = intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, 0);
        if (action == null || !action.equals(Constants.ACTION_UPDATE_AM)) {
            finish();
        }
        if (SDKVersion < 0) {
            finish();
        }

        // Only a changed action or SDK version counts as a new request; a repeat of the same
        // intent keeps the current check and dialogs.
        if (action != null && (!action.equals(mAction) || SDKVersion != mSDKVersion)) {
            mAction = action;
            mSDKVersion = SDKVersion;

            // A finished check is dropped so a new one can start, while a running one is kept.
            // With a version of 1 or less and no state, onResume, which follows, starts the check.
            if (mState != null && mState.getState() == UpdateAMState.State.FINISHED) {
                mState.setUpdateAMListener(null);
                mState = null;
                if (mSDKVersion > 1) {
                    showDialog(DIALOG_INIT_CONFIRM);
                }
            } else if (mState == null && mSDKVersion > 1) {
                showDialog(DIALOG_INIT_CONFIRM);
            }
        }
    }

    @Override
    protected void onStart() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onStart()"); }
        super.onStart();
    }

    @Override
    protected void onRestart() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onRestart()"); }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onResume()"); }
        super.onResume();

        // An existing state, kept or restored, gets the listener back and has its dialog redrawn,
        // since onPause detached the listener and dismissed the dialog.
        if (mState != null) {
            mState.setUpdateAMListener(this);
            update();
        } else {
            // Versions of 1 or less start at once with the installed version code of this app's
            // own package; higher ones wait for the init dialog's Continue button.
            if (mSDKVersion <= 1) {
                mState = new UpdateAMState();
                mState.setUpdateAMListener(this);
                String packageName = getPackageName();
                int versionCode = PlatformUtility.isPackageAlreadyInstalled(this, packageName);
                new UpdateAMThread(this, mState, packageName, versionCode).start();
            }
        }
    }

    @Override
    protected void onPause() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onPause()"); }

        // Detaches the listener and drops any pending refresh so no dialog work runs while paused;
        // the shown dialog is dismissed here and shown again by update() in onResume.
        if (mState != null) {
            mState.setUpdateAMListener(null);
        }

        mHandler.removeCallbacks(mUpdateRunnable);

        if (mShowedDialog != DIALOG_NONE) {
            dismissDialog(mShowedDialog);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onStop()"); }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onDestroy()"); }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onKeyDown()"); }
        // Back cancels the check and clears mState before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mState != null) {
            mState.setUpdateAMListener(null);
            mState.requestCancel();
            mState = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onSaveInstanceState()"); }
        super.onSaveInstanceState(outState);

        // mState may be null; onCreate then restores null, and onResume starts a new check when
        // the version is 1 or less.
        outState.putSerializable(UPDATE_AM_STATE_KEY, mState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onActivityResult()"); }
    }

    /**
     * Builds each dialog on its first showDialog after a removeDialog. Every dialog shares
     * mOnCancel, so dismissing one by back or outside tap ends the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onCreateDialog()"); }
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "id=" + id + ", " + toString()); }
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
        case DIALOG_RUNNING:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.update_am_waiting_text));
            dialog.setTitle(getString(R.string.update_am_checking_version_text));
            dialog.setOnCancelListener(mOnCancel);
            break;
        case DIALOG_CONFIRM_INSTALL:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.update_am_confirm_install_text));
            builder.setPositiveButton(getString(R.string.update_am_ok_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The response is read before mState is cleared, since it lives in the state's
                    // result data; the install uses its package name and version code.
                    UpdateAMResponse response = mState != null ? (UpdateAMResponse)mState.getResultData() : null;
                    if (mState != null) {
                        mState.setUpdateAMListener(null);
                        mState.requestCancel();
                        mState = null;
                    }
                    if (response != null) {
                        AMUtility.installApp(UpdateAMActivity.this, response.getPackageName(), response.getVersionCode());
                    }
                    finish();
                }
            });
            builder.setOnCancelListener(mOnCancel);
            dialog = builder.create();
            break;
        case DIALOG_NO_NEW_VERSION:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.update_am_no_new_version_text));
            builder.setPositiveButton(getString(R.string.update_am_close_text), mOnClose);
            builder.setOnCancelListener(mOnCancel);
            dialog = builder.create();
            break;
        case DIALOG_FAILURE:
            builder = new AlertDialog.Builder(this);
            // The failure message is the state's result data cast to String; with no state the
            // dialog has no message.
            if (mState != null) {
                builder.setMessage((String)mState.getResultData());
            }
            builder.setPositiveButton(getString(R.string.update_am_close_text), mOnClose);
            builder.setOnCancelListener(mOnCancel);
            dialog = builder.create();
            break;
        case DIALOG_SUCCESS:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.update_am_downloading_text));
            builder.setPositiveButton(getString(R.string.update_am_ok_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mState != null) {
                        mState.setUpdateAMListener(null);
                        mState.requestCancel();
                        mState = null;
                    }
                    finish();
                }
            });
            builder.setOnCancelListener(mOnCancel);
            dialog = builder.create();
            break;
        case DIALOG_INIT_CONFIRM:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.update_am_init_confirm));
            builder.setPositiveButton(getString(R.string.update_am_continue_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Continue replaces any earlier state with a fresh one, detaching and
                    // cancelling the old one so its callbacks are ignored, then starts the thread
                    // with this app's package name and installed version code.
                    if (mState != null) {
                        mState.setUpdateAMListener(null);
                        mState.requestCancel();
                        mState = null;
                    }
                    mState = new UpdateAMState();
                    mState.setUpdateAMListener(UpdateAMActivity.this);
                    String packageName = getPackageName();
                    int versionCode = PlatformUtility.isPackageAlreadyInstalled(UpdateAMActivity.this, packageName);
                    new UpdateAMThread(UpdateAMActivity.this, mState, packageName, versionCode).start();
                }
            });
            builder.setNegativeButton(getString(R.string.update_am_exit_text), mOnClose);
            builder.setOnCancelListener(mOnCancel);
            dialog = builder.create();
            break;
        // Unknown ids return null.
        default:
            dialog = null;
        }
        return dialog;
    }
}

/*
 * Shows an update prompt for a package named by the intent's package name, APK URL and version
 * code extras, and lets the user download or install it. Missing or empty extras, or a version
 * code of -1, which is the default when the extra is absent, close the activity and cancel the
 * new-version notification. onCreate and onNewIntent only read and check the extras. onResume
 * reads the download state and points the single button and the text at one of three click
 * handlers.
 */
package net.renvifen.hamiapps.am.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class UpdateAMConfirmActivity extends Activity {

    private static final String TAG = "UpdateConfirmActivity";

    /**
     * Taken from the intent and shared by onResume's download check and the install and download
     * handlers.
     */
    private String mPackageName;
    private String mApkURL;
    private int mVersionCode;

    private Button mConfirmButton;
    private TextView mContentTextView;

    private View.OnClickListener mOnClose = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * When installs from outside the market are not allowed, opens this package's
     * AppsSettingConfirmActivity as a new task instead of installing; either way this screen
     * closes.
     */
    private View.OnClickListener mOnInstall = new View.OnClickListener() {
        public void onClick(View v) {
            if (!PlatformUtility.isAllowInstallNonMarketApps(UpdateAMConfirmActivity.this)) {
                Intent i = new Intent();
                i.setClassName(getPackageName(), getPackageName() + ".AppsSettingConfirmActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                AMUtility.installApp(UpdateAMConfirmActivity.this, mPackageName, mVersionCode);
            }
            finish();
        }
    };

    /**
     * Starts the download with the APK URL, passing the package name twice and the app name string
     * from resources, then closes.
     */
    private View.OnClickListener mOnDownload = new View.OnClickListener() {
        public void onClick(View v) {
            AMUtility.downloadApp(UpdateAMConfirmActivity.this, mPackageName, mVersionCode, mApkURL, mPackageName,
                                  getString(R.string.update_am_app_name));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onCreate()"); }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPackageName = intent.getStringExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME);
        mApkURL = intent.getStringExtra(Constants.INTENT_EXTRA_STRING_APK_URL);
        mVersionCode = intent.getIntExtra(Constants.INTENT_EXTRA_INT_VERSION_CODE, -1);
        if (mPackageName == null || mPackageName.length() <= 0
            || mApkURL == null || mApkURL.length() <= 0
            || mVersionCode == -1) {
            // finish() does not end this method, so the return keeps setContentView and the view
            // lookups from running on bad extras.
            finish();
            NotificationManager notMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notMgr != null) {
                notMgr.cancel(Constants.NOTIFICATION_AM_NEW_VERSION_ID);
            }
            return;
        }
        setContentView(R.layout.update_confirm);

        mConfirmButton = (Button) findViewById(R.id.update_confirm_button);
        mContentTextView = (TextView) findViewById(R.id.update_confirm_content_textview);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onNewIntent()"); }
        super.onNewIntent(intent);
        // The fields are read again and checked here; the text and button are refreshed by
        // onResume, which follows.
        setIntent(intent);

        mPackageName = intent.getStringExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME);
        mApkURL = intent.getStringExtra(Constants.INTENT_EXTRA_STRING_APK_URL);
        mVersionCode = intent.getIntExtra(Constants.INTENT_EXTRA_INT_VERSION_CODE, -1);
        if (mPackageName == null || mPackageName.length() <= 0
            || mApkURL == null || mApkURL.length() <= 0
            || mVersionCode == -1) {
            finish();
            NotificationManager notMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notMgr != null) {
                notMgr.cancel(Constants.NOTIFICATION_AM_NEW_VERSION_ID);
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

        // A return of 1 offers install, and 2 means a download is under way, so only closing is
        // offered. Any other value offers a download when either the SD card or internal memory
        // can take it, otherwise a no-space error is shown; for example, 0 with only internal
        // space still offers the download.
        int downloadState = AMUtility.isDownloaded(this, mPackageName, mVersionCode);
        if (downloadState == 1) {
            mContentTextView.setText(R.string.update_confirm_install_text);
            mConfirmButton.setOnClickListener(mOnInstall);
            mConfirmButton.setText(R.string.update_confirm_ok_text);
        } else if (downloadState == 2) {
            mContentTextView.setText(R.string.update_confirm_downloading_text);
            mConfirmButton.setOnClickListener(mOnClose);
            mConfirmButton.setText(R.string.update_confirm_close_text);
        } else {
            boolean canDownloadToSDCard = AMUtility.canDownloadToSDCard();
            boolean canDownloadToInternalMemory = AMUtility.canDownloadToInternalMemory();
            if (canDownloadToSDCard || canDownloadToInternalMemory) {
                mContentTextView.setText(R.string.update_confirm_download_text);
                mConfirmButton.setOnClickListener(mOnDownload);
                mConfirmButton.setText(R.string.update_confirm_ok_text);
            } else {
                mContentTextView.setText(R.string.update_confirm_no_space_error);
                mConfirmButton.setOnClickListener(mOnClose);
                mConfirmButton.setText(R.string.update_confirm_close_text);
            }
        }
    }

    @Override
    protected void onPause() {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onPause()"); }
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
}

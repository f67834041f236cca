/*
 * Shows a confirmation screen with one button; tapping it opens the application settings through
 * PlatformUtility and then finishes this activity. Every lifecycle callback only logs its own name
 * when debug logging is on and then calls the superclass, so apart from the button it behaves like
 * a plain Activity.
 */
package net.renvifen.hamiapps.am;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class AppsSettingConfirmActivity extends Activity {

    private static final String TAG = AppsSettingConfirmActivity.class.getSimpleName();

    private Button mConfirmButton;

    /**
     * Created along with the activity, so it holds this instance; finish() runs right after the
     * settings screen is requested, which removes this screen from the back stack.
     */
    private View.OnClickListener mOnOK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlatformUtility.openApplicationSettings(AppsSettingConfirmActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Constants.LOG_DEBUG is a compile-time false, so this block can be dropped from the build
        // until the logging flags in Constants are changed.
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreate()");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_setting_confirm);
        // findViewById has to run after setContentView; before that the button is null and
        // setOnClickListener would throw a NullPointerException.
        mConfirmButton = (Button)findViewById(R.id.apps_setting_confirm_button);
        mConfirmButton.setOnClickListener(mOnOK);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onNewIntent()");
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStart()");
        }
        super.onStart();
    }

    @Override
    protected void onRestart() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onRestart()");
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onResume()");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStop()");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onDestroy()");
        }
        super.onDestroy();
    }

}

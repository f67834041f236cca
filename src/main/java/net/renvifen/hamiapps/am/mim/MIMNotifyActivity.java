/*
 * Lets the user retry or dismiss a licensing job from a notification. The intent extras carry the
 * opcode, order ID, display name and notification ID. Retry restarts MIMLicensingService with
 * them, and both buttons cancel the notification and finish.
 */
package net.renvifen.hamiapps.am.mim;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;

public class MIMNotifyActivity extends Activity {

	private static String TAG = MIMNotifyActivity.class.getSimpleName();
	
	private NotificationManager mNotificationMgr;
	
	private Button mRetryButton;
	private Button mCancelButton;
	
	private String mOrderId = null;
	private String mDisplayName = null;
	private int mNotifyId = -1;
	private int mOpcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mim_notify_activity);
		
		mNotificationMgr = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = getIntent();

        // A missing extra yields -1, which is not one of the MIMOpcode values.
        mOpcode = intent.getIntExtra(Constants.KEY_INT_OPCODE, -1);
        mOrderId = intent.getStringExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID);
		mDisplayName = intent.getStringExtra(Constants.KEY_STRING_DISPLAY_NAME);
		mNotifyId = intent.getIntExtra(Constants.KEY_INT_MIM_NOTIFY_ID, -1);
		
		mRetryButton = (Button) findViewById(R.id.mim_notify_retry);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			    Intent intent = new Intent(MIMNotifyActivity.this, MIMLicensingService.class);
		        // The single order ID and display name are wrapped in one-element arrays, so the
		        // retry carries exactly one order.
		        String[] orderId = {mOrderId};
		        String[] displayName = {mDisplayName};
		        intent.putExtra(Constants.KEY_INT_OPCODE, mOpcode);
		        intent.putExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID, orderId);
		        intent.putExtra(Constants.KEY_STRING_DISPLAY_NAME, displayName);
		        startService(intent);
				
		        // With no notify-ID extra this cancels ID -1.
		        mNotificationMgr.cancel(mNotifyId);
				
				MIMNotifyActivity.this.finish();
			}
		});
		
		mCancelButton = (Button) findViewById(R.id.mim_notify_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				mNotificationMgr.cancel(mNotifyId);
				
				MIMNotifyActivity.this.finish();
			}
		});
		
		// Without a display name the activity keeps its default title.
		if (mDisplayName != null && mDisplayName.length() > 0) {
			setTitle(mDisplayName);
		}
	}
	
	/**
	 * Android calls this only for configuration changes the activity declares it handles; it just
	 * logs, and the activity isn't recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onConfigurationChanged()");
		
		super.onConfigurationChanged(newConfig);
	}

}

/*
 * Routes broadcasts by action: boot starts the four update services, each retry action restarts
 * its own service, a connection event restarts only the AM update service, hide actions cancel
 * notifications, and open actions launch activities. Actions are compared in a fixed chain where
 * the first match wins, and an action matching none is ignored.
 */
package net.renvifen.hamiapps.am.update;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Handles boot, retry, connectivity and notification broadcasts and starts the matching update services or activities.
 */
public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onReceive():action=" + intent.getAction());
        }
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // At boot, three services get a next time from UpdateUtility using their failure
            // interval before being started; the coverflow service takes no such setting and
            // schedules its own retry alarm when it stops.
            UpdateUtility.setNextUpdateAMTime(context, Constants.UPDATE_AM_FAILURE_NEXT_INTERVAL);
            context.startService(new Intent(context, UpdateAMService.class));
            UpdateUtility.setNextUpdateAppTime(context, Constants.UPDATE_APP_FAILURE_NEXT_INTERVAL);
            context.startService(new Intent(context, UpdateAppService.class));
            UpdateUtility.setNextMsgDeliveryTime(context, Constants.MSG_DELIVERY_FAILURE_NEXT_INTERVAL);
            context.startService(new Intent(context, MsgDeliveryService.class));
            context.startService(new Intent(context, UpdateCoverflowService.class));
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_AM_RETRY))
        {
            context.startService(new Intent(context, UpdateAMService.class));
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_APP_RETRY))
        {
            context.startService(new Intent(context, UpdateAppService.class));
        }
        else if (intent.getAction().equals(Constants.ACTION_MSG_DELIVERY_RETRY))
        {
            context.startService(new Intent(context, MsgDeliveryService.class));
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_COVERFLOW_RETRY))
        {
            // This action comes from the one-shot alarm the coverflow service sets before stopping
            // itself.
            context.startService(new Intent(context, UpdateCoverflowService.class));
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // Only a connected network starts a service here, and only UpdateAMService; a
            // disconnect just logs.
            NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if ((netInfo != null) && (netInfo.isConnected()))
            {
                if (Constants.LOG_DEBUG) {
                    AMLog.d(TAG, "onReceive():network is connected");
                }
                // startService returns the started component's name, or null if none was found;
                // the result is only logged.
                ComponentName name = context.startService(new Intent(context, UpdateAMService.class));
                if (Constants.LOG_DEBUG)
                    AMLog.d(TAG, "name=" + name);
            }
            else
            {
                if (Constants.LOG_DEBUG)
                    AMLog.d(TAG, "onReceive():network is disconnected");
            }
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_AM_HIDE))
        {
            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMgr != null) {
                notMgr.cancel(Constants.NOTIFICATION_AM_NEW_VERSION_ID);
            }
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_APP_HIDE))
        {
            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMgr != null) {
                notMgr.cancel(Constants.NOTIFICATION_APP_NEW_VERSION_ID);
            }
        }
        else if (intent.getAction().equals(Constants.ACTION_MSG_DELIVERY_HIDE))
        {
            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMgr != null) {
                // The notification id comes from the INTENT_EXTRA_INT_NOTIFY_ID extra, so the
                // sender picks which message notification is hidden.
                notMgr.cancel(intent.getExtras().getInt(Constants.INTENT_EXTRA_INT_NOTIFY_ID));
            }
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_AM_OPEN))
        {
            Intent newIntent = new Intent();
            // The activity class name is built from the package name; FLAG_ACTIVITY_NEW_TASK is
            // needed because a receiver's context is not an activity, and putExtras copies the
            // broadcast's extras into the new intent.
            newIntent.setClassName(context.getPackageName(), context.getPackageName() + ".update.UpdateAMConfirmActivity");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtras(intent);
            context.startActivity(newIntent);
        }
        else if (intent.getAction().equals(Constants.ACTION_UPDATE_APP_OPEN))
        {
            Intent newIntent = new Intent();
            newIntent.setClassName(context.getPackageName(), context.getPackageName() + ".MainActivity");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The action comes from the Constants class of the parent package, not the one in this
            // package; the app-update notification is then cancelled.
            newIntent.setAction(net.renvifen.hamiapps.am.Constants.ACTION_UPDATE_LIST);
            context.startActivity(newIntent);

            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMgr != null) {
                notMgr.cancel(Constants.NOTIFICATION_APP_NEW_VERSION_ID);
            }
        }
        else if (intent.getAction().equals(Constants.ACTION_MSG_DELIVERY_OPEN))
        {
            Intent newIntent = new Intent();
            newIntent.setClassName(context.getPackageName(), context.getPackageName() + ".update.MsgDeliveryActivity");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // As in the AM open case, the message activity receives every extra of the broadcast.
            newIntent.putExtras(intent);
            context.startActivity(newIntent);
        }
    }
}

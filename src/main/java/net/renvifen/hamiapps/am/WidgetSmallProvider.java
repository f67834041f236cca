/*
 * Forwards the small widget's lifecycle to WidgetSmallService. Enabling the widget or a host
 * update starts the service with the small-refresh action and calls
 * UpdateUtility.startMsgDelivery, and disabling the last instance stops the service. Deleting an
 * instance only logs.
 */
package net.renvifen.hamiapps.am;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.am.update.UpdateUtility;
import net.renvifen.hamiapps.am.utility.AMLog;

public class WidgetSmallProvider extends AppWidgetProvider {
    private static final String TAG = WidgetSmallProvider.class.getSimpleName();
	@Override
    public void onReceive(Context context, Intent intent) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onReceive(), action=" + intent.getAction());
		// The base class dispatches widget broadcasts to onUpdate, onEnabled, onDisabled and
		// onDeleted below.
		super.onReceive(context, intent);
	}

    @Override
    public void onDisabled(Context context) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onDisabled()");
        // Sent when the last instance is removed, so the service has no widget left to update.
        context.stopService(new Intent(context, WidgetSmallService.class));
    }
    
    @Override
    public void onUpdate(Context context,
            AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if(Constants.LOG_DEBUG) AMLog.d(TAG, "onUpdate()");
        final Intent intent = new Intent(context, WidgetSmallService.class);
        intent.setAction(Constants.ACTION_WIDGET_SMALL_REFRESH);
        context.startService(intent);
        
		UpdateUtility.startMsgDelivery(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if(Constants.LOG_DEBUG) AMLog.d(TAG, "onDeleted()");
    }
    
    @Override
    public void onEnabled(Context context) {
        if(Constants.LOG_DEBUG) AMLog.d(TAG, "onEndabled()");
        final Intent intent = new Intent(context, WidgetSmallService.class);
        // Same start as onUpdate, so a newly placed widget is filled without waiting for the first
        // periodic update.
        intent.setAction(Constants.ACTION_WIDGET_SMALL_REFRESH);
        context.startService(intent);
        
		UpdateUtility.startMsgDelivery(context);
    }	
}

/*
 * Ties the home-screen widget's lifetime to WidgetService: enabling or updating widgets sends the
 * service an ACTION_WIDGET_NEXT start request, and disabling the last one stops it. Deleting
 * widgets also removes the covers directory on external storage and clears the stored covers info.
 */
package net.renvifen.hamiapps.am;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

public class WidgetProvider extends AppWidgetProvider {

	private static final String TAG = WidgetProvider.class.getSimpleName();
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onReceive(), action=" + intent.getAction());
    	
    	// The superclass dispatches widget broadcasts to onUpdate, onDeleted, onEnabled and
    	// onDisabled below.
    	super.onReceive(context, intent);
    }
	
	    
    @Override
    public void onDisabled(Context context) {
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onDisabled()");
    	
        // When the last widget is removed, stop the service
        context.stopService(new Intent(context, WidgetService.class));
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
            int[] appWidgetIds) {
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onUpdate()");
    	
    	Intent intent = new Intent(context, WidgetService.class);
    	intent.setAction(Constants.ACTION_WIDGET_NEXT);
    	// Each update starts the service with the same action that onEnabled sends.
    	context.startService(intent);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onDeleted()");
    	
    	// The directory sits under the external storage root; the covers info is cleared only when
    	// this directory existed and was deleted.
    	File file = new File(Environment.getExternalStorageDirectory().getPath() + "/HamiApps/covers");
    	if(file.exists()) {
	    	AMUtility.deleteFileOrDir(file);
	    	
	    	SettingsUtility.setUpdateCoversInfo(context, null);
    	}
    }
    
    @Override
    public void onEnabled(Context context) {
        // When the first widget is created, start the service
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onEndabled()");
    	
    	Intent intent = new Intent(context, WidgetService.class);
    	intent.setAction(Constants.ACTION_WIDGET_NEXT);
    	context.startService(intent);
    }
    
	
}

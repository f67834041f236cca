package net.renvifen.hamiapps.am;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's widget manager (Robolectric stands in for the launcher): an update for a provider
 * reaches each of its placed widgets, as on a device.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    /**
     * Overrides the provider-wide update so every widget id currently placed for this provider
     * gets the same views. With none placed, nothing changes.
     */
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        for (int id : getAppWidgetIds(provider)) {
            updateAppWidget(id, views);
        }
    }
}

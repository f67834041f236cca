/*
 * Tests the big and small home-screen widgets. setUp prepares the simulated device and registers
 * binders for the app's bound services. Each test creates a widget through the shadow
 * AppWidgetManager, builds the service the provider started from its start intent, and drives it
 * with action intents. Because the services update views from a worker thread, results are polled
 * with TestDevice.waitFor, not read at once. Covers, pending updates and the stored message are
 * written through SettingsUtility before the widget is made.
 */
package net.renvifen.hamiapps.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
        // Without these binders, the bindService calls made by the widget services would find no
        // service.
        TestDevice.bindServices(app);
        widgets = AppWidgetManager.getInstance(app);
    }

    /**
     * Writes an 8×8 PNG of one colour into the files directory and returns one cover record whose
     * fields are joined by ",,,"; callers join records with ";".
     */
    private String cover(String id, String title, int color) throws Exception {
        File file = new File(app.getFilesDir(), id + ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As UpdateCoverflowService stores it: id, title, image path, page.
        return id + ",,," + title + ",,," + file.getPath() + ",,,http://store.example/plaza/softIntro.jsp?id=" + id;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theBigWidgetShowsTheCoversInTurnAndNoBadgeWithoutAUser() throws Exception {
        // Three covers in stored order: index 0 "Hami Apps", 1 "Notes", 2 "Chess".
        SettingsUtility.setUpdateCoversInfo(app, cover("1000", "Hami Apps", Color.BLUE) + ";" + cover("1001", "Notes", Color.GREEN)
                + ";" + cover("1002", "Chess", Color.RED));
        // Two "package,version" update entries; without a signed-in user they produce no badge
        // text.
        SettingsUtility.setUpdateAppsInfo(app, "com.example.notes,3;com.example.chess,5;");
        // Creating the widget runs the provider's update, which starts WidgetService; the next
        // started service is that start.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());

        // Only create() is called here; the first wait below expects the widget to be drawn
        // without any startCommand.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, started).create();
        View view = shadowOf(widgets).getViewFor(id);
        // The first cover's title and image; the summary lists two updates, but with no signed-in
        // user there is no badge. The views are updated from the service's worker thread.
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals("Hami Apps")
                && shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_image).getVisibility() == View.VISIBLE
                && ((ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_image)).getDrawable() != null
                && text(shadowOf(widgets).getViewFor(id), R.id.widget_notify).isEmpty());

        // PREVIOUS from index 0 wraps to the last cover, 2 "Chess"; NEXT from 2 wraps to 0 "Hami
        // Apps", and a second NEXT goes to 1 "Notes". Each command gets a new start id.
        service.withIntent(new Intent(Constants.ACTION_WIDGET_PREVIOUS)).startCommand(0, 2);
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals("Chess"));
        service.withIntent(new Intent(Constants.ACTION_WIDGET_NEXT)).startCommand(0, 3);
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals("Hami Apps"));
        service.withIntent(new Intent(Constants.ACTION_WIDGET_NEXT)).startCommand(0, 4);
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals("Notes"));
    }

    @Test
    public void tapsThatArriveBeforeTheWorkerStartsEachMoveOnce() throws Exception {
        SettingsUtility.setUpdateCoversInfo(app, cover("1000", "Hami Apps", Color.BLUE) + ";" + cover("1001", "Notes", Color.GREEN)
                + ";" + cover("1002", "Chess", Color.RED));
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create();
        // The first cover must be drawn before the executor is swapped, so the initial update does
        // not land in the queue.
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals("Hami Apps"));
        // The worker is busy: what is handed to it waits until it runs.
        java.util.ArrayList<Runnable> waiting = new java.util.ArrayList<>();
        // Replaces the service's executor by reflection with one that only queues tasks, so both
        // taps arrive before either runs. The field name must match the service's field.
        org.robolectric.util.ReflectionHelpers.setField(service.get(), "mExecutorService", new java.util.concurrent.AbstractExecutorService() {
            public void execute(Runnable task) { waiting.add(task); }
            public void shutdown() { }
            public java.util.List<Runnable> shutdownNow() { return waiting; }
            public boolean isShutdown() { return false; }
            public boolean isTerminated() { return false; }
            public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) { return true; }
        });
        // Two NEXT taps from index 0; if each moves once, the title ends at index 2, "Chess", not
        // at "Notes" or back at "Hami Apps".
        service.withIntent(new Intent(Constants.ACTION_WIDGET_NEXT)).startCommand(0, 2);
        service.withIntent(new Intent(Constants.ACTION_WIDGET_NEXT)).startCommand(0, 3);
        // Runs the queued tasks one at a time in order, idling the main looper after each so
        // anything they post is applied.
        while (!waiting.isEmpty()) {
            waiting.remove(0).run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("Chess", text(shadowOf(widgets).getViewFor(id), R.id.widget_title));
    }

    @Test
    public void theBigWidgetWithoutCoversSaysSo() {
        // No covers are stored, so the title must show the no-data string.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create();
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_title).equals(app.getString(R.string.widget_text_nodata)));
    }

    @Test
    public void theSmallWidgetFollowsFreeStorageAndTheStoredMessage() {
        int id = shadowOf(widgets).createWidget(WidgetSmallProvider.class, R.layout.widget_small);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetSmallService.class.getName(), started.getComponent().getClassName());
        // Unlike the big widget, this service also gets a startCommand right after create.
        ServiceController<WidgetSmallService> service = Robolectric.buildService(WidgetSmallService.class, started).create()
                .startCommand(0, 1);
        // Half of the storage is free.
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_small_percent).equals("50")
                && shadowOf(shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_small_progress).getBackground())
                        .getCreatedFromResId() == R.drawable.widget_small_orange
                && shadowOf(shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_small_view).getBackground())
                        .getCreatedFromResId() == R.drawable.widget_small_bg);

        // The data directory now reports 100 blocks with 10 free: the percent reads "10" with the
        // red progress drawable, against "50" and orange for the 2^19-of-2^20 set-up.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        // A stored message record (fields joined by ",,,") must switch the widget's background to
        // the news variant.
        SettingsUtility.setMsgDeliveryInfo(app, "Sale,,,Half price,,,http://store.example/plaza,,,100");
        // The refresh action makes the service read the new storage stats and message again.
        service.withIntent(new Intent(Constants.ACTION_WIDGET_SMALL_REFRESH)).startCommand(0, 2);
        // The widget's views are updated from the service's worker thread: wait for the whole update.
        TestDevice.waitFor(() -> text(shadowOf(widgets).getViewFor(id), R.id.widget_small_percent).equals("10")
                && shadowOf(shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_small_progress).getBackground())
                        .getCreatedFromResId() == R.drawable.widget_small_red
                && shadowOf(shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_small_view).getBackground())
                        .getCreatedFromResId() == R.drawable.widget_small_bg_news);
    }
}

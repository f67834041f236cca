/*
 * run() prepares the device, adds the bound services to the service map, and then follows one of
 * two paths. The widget path places a widget and renders it; the activity path builds an intent,
 * starts the activity and performs the clicks. Both paths pump the simulated device through
 * runHost, which repeats host() until a wall-clock deadline. The services map and startId live
 * across rounds, so a service that is started again reuses the instance created the first time, as
 * on a device. print walks the view tree as text and png renders a view to an image file, and both
 * run after the pumping.
 */
package net.renvifen.hamiapps.am;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part (Robolectric stands in for the device): starts the activity that Android would
 * start for an intent, runs the main looper, prints what the screen shows and writes a PNG of it.
 * The intent comes from properties: run.action, run.component (a class name, ".x.Y" for this
 * app), run.data, run.extras ("KEY=text;KEY=int:5;KEY=array:a,b"), and run.click (texts of views
 * to click, ";"-separated, after the start). With none, the launcher intent. run.widget=widget or
 * widget_small places that home-screen widget instead. As a device would, the host runs the
 * services the app starts and fires its alarms as they fall due, for run.seconds (default 3).
 * Left out of the normal test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /**
     * Holds one controller per service class name, filled first from TestDevice.bindServices, so
     * later starts reach the same service object instead of creating a new one.
     */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
            new java.util.HashMap<>();
    /**
     * Grows over every start in the run, so each onStartCommand gets a new id. The first start
     * gets 1.
     */
    private int startId = 0;

    /** One round of the host: started services run, due alarms fire, the main looper runs. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        // Each round runs in a fixed order: queued service starts, then due alarms, then the main
        // looper. Work that a service or alarm posts therefore runs in the same round.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // getNextStartedService removes the intent it returns, so a service started inside another
        // service's startCommand is still handled in this loop.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue; // a bind, which bindServices answers
            }
            String name = service.getComponent().getClassName();
            // Prints the simple class name and the action, or nothing after the name when the
            // intent has none.
            System.out.println("== service started: " + name.substring(name.lastIndexOf('.') + 1) + " " + (service.getAction() != null ? service.getAction() : ""));
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller = services.get(name);
            if (controller == null) {
                // create() runs only the first time a class is seen, so onCreate happens once per
                // service, as on a device.
                controller = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), service).create();
                services.put(name, controller);
            }
            // Flags are 0. The intent is attached first so onStartCommand receives this start's
            // intent and not the one the service was built with.
            controller.withIntent(service).startCommand(0, ++startId);
        }
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm is compared with the clock of its own type: RTC kinds with wall time, the
            // elapsed kinds with SystemClock.elapsedRealtime().
            long now = alarm.type == android.app.AlarmManager.RTC || alarm.type == android.app.AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now && alarm.operation != null) {
                // Cancelling before sending removes the alarm, so it fires once. A new alarm that
                // the app sets for the same operation while handling this one stays scheduled.
                alarms.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
        // Runs every task waiting on the main looper, including broadcasts and handler messages
        // that the steps above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Repeats host() about every 100 ms until the deadline. For example, 3 seconds gives roughly
     * 30 rounds, fewer when rounds are slow; zero or a negative value gives none.
     */
    private void runHost(double seconds) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            host();
            Thread.sleep(100);
        }
    }

    private void widget(String layout) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Any value other than "widget_small" selects the large widget.
        boolean small = layout.equals("widget_small");
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        // Places a widget of the chosen provider with its layout and gives back the widget id used
        // to read its view.
        int id = shadowOf(widgets).createWidget(small ? WidgetSmallProvider.class : WidgetProvider.class,
                small ? R.layout.widget_small : R.layout.widget);
        System.out.println("== widget placed: " + layout);
        // Pumping before reading the view gives the provider's started services and alarms time to
        // update the widget.
        runHost(Double.parseDouble(System.getProperty("run.seconds", "3")));
        View view = shadowOf(widgets).getViewFor(id);
        System.out.println("== covers stored: " + net.renvifen.hamiapps.am.utility.SettingsUtility.getUpdateCoversInfo(app));
        print(view, "  ");
        // Sizes are in pixels: 160×300 for the small widget and 500×400 for the large one. EXACTLY
        // forces that size whatever the content asks for. Without measure and layout the view
        // would be 0×0.
        view.measure(View.MeasureSpec.makeMeasureSpec(small ? 160 : 500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(small ? 300 : 400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        png(view);
    }

    private static void png(View root) throws Exception {
        // createBitmap rejects zero sizes, so a view that was never laid out gives a 1×1 image
        // instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and each run overwrites the
        // file.
        String png = System.getProperty("run.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }

    @Test
    public void run() throws Exception {
        // Both the widget path and the activity path start from this device state and these bound
        // services.
        TestDevice.setUp(RuntimeEnvironment.getApplication());
        services.putAll(TestDevice.bindServices(RuntimeEnvironment.getApplication()));
        // When run.widget is set, every run.* property except run.seconds and run.png is ignored.
        if (System.getProperty("run.widget") != null) {
            widget(System.getProperty("run.widget"));
            return;
        }
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(System.getProperty("run.action", Intent.ACTION_MAIN));
        // The launcher category is added only with the default action; an explicit run.action gets
        // no category.
        if (System.getProperty("run.action") == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (System.getProperty("run.data") != null) {
            intent.setData(Uri.parse(System.getProperty("run.data")));
        }
        // An empty property splits into one empty entry, which has no "=" and is skipped. The
        // split is at the first "=": "L=array:a,b" puts String[]{"a","b"}, "N=int:5" puts the int
        // 5, and "T=x=y" puts the text "x=y". A bad number throws and ends the run.
        for (String extra : System.getProperty("run.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq < 0) continue;
            String key = extra.substring(0, eq), value = extra.substring(eq + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("array:")) intent.putExtra(key, value.substring(6).split(","));
            else intent.putExtra(key, value);
        }
        String component = System.getProperty("run.component");
        if (component != null) {
            // ".ui.Main" becomes the package name followed by ".ui.Main". A name without a leading
            // dot is used as given.
            intent.setComponent(new ComponentName(pkg, component.startsWith(".") ? pkg + component : component));
        } else {
            // Limiting the query to this package keeps other apps' activities out. When several
            // activities match, the first result is used.
            intent.setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalArgumentException("No activity for " + intent);
            intent.setComponent(new ComponentName(pkg, found.get(0).activityInfo.name));
        }
        System.out.println("== intent: " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and making its window visible
        // before any pumping.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        runHost(Double.parseDouble(System.getProperty("run.seconds", "3")));
        // Clicks run in the given order, and each is followed by one second of pumping so its
        // effects settle before the next. Empty entries, such as the one an unset property gives,
        // are skipped.
        for (String text : System.getProperty("run.click", "").split(";")) {
            if (text.isEmpty()) continue;
            View view = TestDevice.findByText(activity.getWindow().getDecorView(), text);
            // Only the latest dialog is searched, and only when the text is missing from the
            // activity.
            if (view == null && ShadowDialog.getLatestDialog() != null) {
                view = TestDevice.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
            }
            System.out.println("== click \"" + text + "\": " + (view == null ? "not found" : "done"));
            // Walks up to the nearest AbsListView ancestor. A row's own views often have no click
            // handler, and the list's item listener handles the tap.
            android.view.ViewParent parent = view == null ? null : view.getParent();
            while (parent != null && !(parent instanceof android.widget.AbsListView)) parent = parent.getParent();
            if (parent != null) {
                // A row of a list: the list's item click, as a tap on the row.
                android.widget.AbsListView list = (android.widget.AbsListView) parent;
                // The position comes from the row view; a view that is no longer in the list gives
                // INVALID_POSITION.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (view != null) {
                view.performClick();
            }
            // Runs even when the text was not found, so the timing of later clicks does not
            // change.
            runHost(1);
        }

        // For an activity that has finished, the result code and intent it set are shown.
        System.out.println("== activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished, result "
                + shadowOf(activity).getResultCode() + ", " + shadowOf(activity).getResultIntent() + ")" : ""));
        System.out.println("== title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // Null when the activity never created an options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) System.out.println("== menu item: " + menu.getItem(i).getTitle());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it is showing. The same check chooses
        // what the screenshot shows.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's private "text" field by reflection.
            System.out.println("== toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        Intent started;
        // Drains the queue of activities started by the app, printing each in the order it was
        // started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("== started activity: " + started);
        }
        png((dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    /**
     * Prints a flat list of non-empty texts and WebView URLs in tree order. The indent is passed
     * on unchanged, so nesting is not shown.
     */
    private static void print(View view, String indent) {
        // Returning here also skips the children, so nothing under a GONE or INVISIBLE view is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "WebView url: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}

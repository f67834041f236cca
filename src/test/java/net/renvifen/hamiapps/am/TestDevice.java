package net.renvifen.hamiapps.am;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test set-up of the device: its IMEI and IMSI, storage with room for downloads, and its features. */
public final class TestDevice {

    /**
     * Fixed identifiers reported by the telephony shadow. Tests pass the IMEI into feedback calls
     * too.
     */
    public static final String IMEI = "356938035643809";
    public static final String IMSI = "466920123456789";

    private TestDevice() {
    }

    /** Runs the main looper until the condition holds (the app's worker threads post to it). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 seconds (20_000_000_000 ns). The condition is tested before each pass,
        // so a condition that already holds skips the loop.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end && !condition.getAsBoolean(); ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                // The pause lets worker threads run and post between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything posted during the final pause. The condition is then checked
        // once more.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The first shown view whose text is this. */
    public static android.view.View findByText(android.view.View view, String text) {
        // A view that is not visible hides its whole subtree. The search is depth-first in child
        // order.
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        // contentEquals compares characters only, so styled text matches its plain characters.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findByText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Installs a package of that name and version on the device, with a bitmap icon. */
    public static void install(Context context, String packageName, int versionCode) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // For example, versionCode 5 gives versionName "5.0".
        info.versionName = versionCode + ".0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        // A framework drawable, so the icon resolves without app resources.
        info.applicationInfo.icon = android.R.drawable.star_big_on;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The host's part of bindService (Robolectric binds nothing by itself): the app's bound
     * services, created and handed to the binds that name their interface, as Android does.
     */
    public static java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> bindServices(Context context) {
        java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> created = new java.util.HashMap<>();
        // Each pair is a service class and the interface whose name becomes the bind intent's
        // action.
        Class<?>[][] services = {
                { net.renvifen.hamiapps.am.update.UpdateAppService.class, net.renvifen.hamiapps.am.update.IUpdateAppService.class },
                { net.renvifen.hamiapps.am.update.UpdateCoverflowService.class, net.renvifen.hamiapps.am.update.IUpdateCoverflowService.class },
                { net.renvifen.hamiapps.am.pm.PackageManagerService.class, net.renvifen.hamiapps.am.pm.IPackageManagerService.class } };
        for (Class<?>[] service : services) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) service[0];
            // A bind receives the binder only if its intent equals this one: same action and same
            // package.
            android.content.Intent intent = new android.content.Intent(service[1].getName()).setPackage(context.getPackageName());
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller =
                    org.robolectric.Robolectric.buildService(cls, intent).create();
            // Keyed by the service class name, so callers can reach a service's controller.
            created.put(cls.getName(), controller);
            android.os.IBinder binder = controller.get().onBind(intent);
            // Registers the binder for this intent; a later bindService with an equal intent
            // receives it.
            shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new android.content.ComponentName(context, cls), binder);
        }
        return created;
    }

    /**
     * Must run before the app reads phone ids, storage stats or features. Registering stats again
     * for a path replaces these, as WidgetTest does.
     */
    public static void setUp(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSubscriberId(IMSI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4 GiB of 4 KiB blocks, half of them free, on both storages.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // The features a device reports: a touchscreen, and the GL ES 3.1 entry (named null).
        android.content.pm.FeatureInfo touchscreen = new android.content.pm.FeatureInfo();
        touchscreen.name = android.content.pm.PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(touchscreen);
        android.content.pm.FeatureInfo glEs = new android.content.pm.FeatureInfo();
        glEs.reqGlEsVersion = 0x00030001;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(glEs);
    }
}

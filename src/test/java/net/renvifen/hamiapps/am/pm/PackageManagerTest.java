/*
 * Tests for the package manager screen PackageMainActivity: its installed-app list, storage bar,
 * showcase steps, cache scan dialog and APK page with delete. PackageManagerThread and
 * ApkManagerThread are also started directly, and the test polls the state object they share until
 * it reads FINISHED before it reads the result list. The last test checks the Package table in
 * PackageManagerUtility. Before each test, setUp also binds the app's services through
 * TestDevice.bindServices.
 */
package net.renvifen.hamiapps.am.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.ApkInfo;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
        // Binding the services here lets the screen find them once the activity is built.
        TestDevice.bindServices(app);
    }

    /**
     * Opens the screen and waits until the app list has at least one item, so each test starts on
     * a filled list.
     */
    private PackageMainActivity open() {
        PackageMainActivity activity = Robolectric.buildActivity(PackageMainActivity.class).setup().get();
        TestDevice.waitFor(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void theScreenOpensOnTheInstalledAppsWithTheShowcase() {
        // Installs notes at version code 3, so the list holds at least one app besides this one.
        TestDevice.install(app, "com.example.notes", 3);
        PackageMainActivity activity = open();
        // The screen opens on page 0, the installed apps.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        ListView list = (ListView) activity.findViewById(R.id.list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each list item is an AppInfo; its package name is collected.
            names.add(((AppInfo) list.getAdapter().getItem(i)).mPackageName);
        }
        assertTrue(names.contains("com.example.notes"));
        // The app itself is listed among the installed apps.
        assertTrue(names.contains(app.getPackageName()));
        // The size bar shows apps, other and free storage: half of the 4 GiB is free.
        TestDevice.waitFor(() -> ((android.widget.TextView) activity.findViewById(R.id.package_manager_progressbar)
                .findViewById(R.id.internal_usage_text)).getText().toString().endsWith("Free 2.0G"));
        // Without a signed-in user no update summary is kept.
        assertEquals("", SettingsUtility.getUpdateAppsInfo(activity) == null ? "" : SettingsUtility.getUpdateAppsInfo(activity));

        // The showcase's first step, and OK moves the stored step on.
        assertEquals(1, SettingsUtility.getShowcaseViewId(activity));
        // The showcase's OK button is found by its text.
        View ok = TestDevice.findByText(activity.getWindow().getDecorView(), app.getString(android.R.string.ok));
        ok.performClick();
        // OK moves the stored showcase step from 1 to 2.
        assertEquals(2, SettingsUtility.getShowcaseViewId(activity));
        // The second step's message, about getting the cache, is now on screen.
        assertNotNull(TestDevice.findByText(activity.getWindow().getDecorView(), app.getString(R.string.showcase_get_cache_message)));
    }

    /**
     * The cache menu action ends in a toast when the platform cannot read cache sizes, or
     * otherwise in a dialog that is showing; either outcome passes.
     */
    @Test
    public void theCacheScanReachesItsDialog() {
        PackageMainActivity activity = open();
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_get_cache, 0, 0, "Cache"));
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
        if (ShadowToast.getLatestToast() != null) {
            assertEquals(app.getString(R.string.package_manager_no_support_get_cache), ShadowToast.getTextOfLatestToast());
        } else {
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    /**
     * Scans twice with 1 MB and then 2 MB of cache, and each dialog has to show its own size.
     */
    @Test
    public void eachCacheScanShowsItsOwnSize() throws Exception {
        PackageMainActivity activity = open();
        for (long megabytes : new long[] { 1, 2 }) {
            android.content.pm.PackageStats stats = new android.content.pm.PackageStats(app.getPackageName());
            // Megabytes to bytes: 2 gives 2 * 1024 * 1024 = 2097152.
            stats.cacheSize = megabytes * 1024 * 1024;
            // Registers the new stats for the app's own package before each scan.
            shadowOf(app.getPackageManager()).addPackage(app.getPackageManager().getPackageInfo(app.getPackageName(), 0), stats);
            activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_get_cache, 0, 0, "Cache"));
            // The expected text is the size to two decimals: 1 gives "1.00", 2 gives "2.00".
            String size = String.format("%.2f", (float) megabytes);
            TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(size));
            // Dismissing makes isShowing false, so the next round's wait holds only once a dialog
            // is shown again with the new size.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    /**
     * An APK copied to the download folder appears as the only item on page 1, and remove deletes
     * the file.
     */
    @Test
    public void theApkPageListsAnApkOnStorageAndDeletesIt() throws Exception {
        // The file is placed under external storage, where the APK page looks.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/notes.apk");
        apk.getParentFile().mkdirs();
        // Copies the bundled test APK to storage.
        try (InputStream in = getClass().getResourceAsStream("/notes.apk"); FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        }
        PackageMainActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) activity.findViewById(R.id.apk_list);
        // The scan finds exactly this one APK.
        TestDevice.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("com.example.notes", ((net.renvifen.hamiapps.am.update.UpdateAppResponse.ApkInfo) list.getAdapter().getItem(0)).mPackageName);

        // Selecting the item is needed before remove has an APK to act on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.apk_remove).performClick();
        // The file's removal from storage confirms the delete.
        TestDevice.waitFor(() -> !apk.exists());
    }

    @Test
    public void anApkScanByNameListsApksWithAnyKindOfIcon() throws Exception {
        // Ab and _a have no icon of their own: theirs is the platform's default, no bitmap.
        for (String name : new String[] { "notes", "ab", "underscore" }) {
            // Each resource name.apk is copied to the download folder.
            File apk = new File(Environment.getExternalStorageDirectory(), "Download/" + name + ".apk");
            apk.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/" + name + ".apk"); FileOutputStream out = new FileOutputStream(apk)) {
                in.transferTo(out);
            }
        }
        // The thread writes its progress and result into this state; the test polls it.
        ApkManagerState state = new ApkManagerState();
        // An empty starting list, sorted by name.
        new ApkManagerThread(app, state, new ArrayList<ApkInfo>(), Constants.VALUE_SORT_BY_NAME).start();
        TestDevice.waitFor(() -> state.getState() == ApkManagerState.State.FINISHED);
        ArrayList<String> titles = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<ApkInfo> apks = (ArrayList<ApkInfo>) state.getResultData();
        for (ApkInfo info : apks) titles.add(info.mTitle);
        // Sorted by title: "_a", then "Ab", then "Notes".
        assertEquals(java.util.Arrays.asList("_a", "Ab", "Notes"), titles);
    }

    @Test
    public void theSortOrdersAndThePackageTable() throws Exception {
        // Package names that differ only in case or an underscore are installed to exercise the
        // name sort.
        TestDevice.install(app, "com.example.b", 1);
        TestDevice.install(app, "com.example.a", 1);
        TestDevice.install(app, "com.example.ab", 1);
        TestDevice.install(app, "com.example.Ab", 1);
        TestDevice.install(app, "com.example._a", 1);
        // An app whose icon is no bitmap, as the platform's default icon.
        android.content.pm.PackageInfo vector = new android.content.pm.PackageInfo();
        // A package installed with no icon of its own.
        vector.packageName = "com.example.vector";
        vector.versionCode = 1;
        vector.applicationInfo = new android.content.pm.ApplicationInfo();
        vector.applicationInfo.packageName = vector.packageName;
        vector.applicationInfo.name = vector.packageName;
        shadowOf(app.getPackageManager()).installPackage(vector);
        // An icon is still returned for an app without one of its own.
        assertNotNull(net.renvifen.hamiapps.am.utility.AMUtility.getAppIcon(app, "com.example.vector"));
        ArrayList<AppInfo> byName = sorted(Constants.VALUE_SORT_BY_NAME);
        ArrayList<String> titles = new ArrayList<>();
        for (AppInfo info : byName) titles.add(info.mTitle);
        ArrayList<String> expected = new ArrayList<>(titles);
        // Expected order: case-insensitive first, so "_a" precedes "ab" ('_' is 95 against 'a' at
        // 97 once both are lower case); equal names like "ab" and "Ab" then go in reverse natural
        // order, 'a' (97) before 'A' (65).
        expected.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(java.util.Comparator.reverseOrder()));
        assertEquals(expected, titles);
        // The app without a label is listed with its package name as its title.
        assertTrue(titles.contains("com.example.vector"));

        // Apps that can update come first, and two such apps rank alike.
        AppInfo first = new AppInfo(), second = new AppInfo(), other = new AppInfo();
        // Both flagged as able to update, while other keeps the default.
        first.canUpdate = second.canUpdate = true;
        assertEquals(0, first.compareTo(second));
        // An updatable app sorts before one that cannot update (-1), and the reverse comparison
        // gives 1.
        assertEquals(-1, first.compareTo(other));
        assertEquals(1, other.compareTo(first));

        // The Package table keeps the server's list, one row a package.
        ArrayList<AppInfo> server = new ArrayList<>();
        // Chess appears twice in the server list.
        for (String name : new String[] { "com.example.chess", "com.example.notes", "com.example.chess" }) {
            AppInfo info = new AppInfo();
            info.mPackageName = name;
            info.mVersion = 5;
            server.add(info);
        }
        PackageManagerUtility.updatePackages(app, server);
        // The duplicate collapses, leaving one row for each package: two in all.
        assertEquals(2, PackageManagerUtility.getPackages(app).size());
        PackageManagerUtility.deletePackages(app);
        // deletePackages empties the table.
        assertEquals(0, PackageManagerUtility.getPackages(app).size());
    }

    /**
     * Runs the app-list thread with an empty list and an empty map, waits for FINISHED and returns
     * its sorted result.
     */
    private ArrayList<AppInfo> sorted(int sortType) {
        PackageManagerState state = new PackageManagerState();
        new PackageManagerThread(app, state, new ArrayList<AppInfo>(), new HashMap<String, Long>(), sortType).start();
        TestDevice.waitFor(() -> state.getState() == PackageManagerState.State.FINISHED);
        @SuppressWarnings("unchecked")
        ArrayList<AppInfo> result = (ArrayList<AppInfo>) state.getResultData();
        return result;
    }
}

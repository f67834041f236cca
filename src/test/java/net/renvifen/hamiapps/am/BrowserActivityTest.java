/*
 * Robolectric tests of the browser activities and the JavaScript bridge each exposes as
 * mJavaScript. Each test starts an activity with start, drives it through intents, bridge calls or
 * handler messages, idles the main looper so posted work runs, and then checks the URL last loaded
 * into the WebView, the activity result, the cookies or toasts. setUp runs before each test, and
 * the shared CookieManager is read only in the cookie test.
 */
package net.renvifen.hamiapps.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;

import net.renvifen.hamiapps.am.license.PurchaseActivity;
import net.renvifen.hamiapps.am.pm.PackageMainActivity;
import net.renvifen.hamiapps.am.store.StoreActivity;
import net.renvifen.hamiapps.am.usage.UsageUtility;
import net.renvifen.hamiapps.am.user.LoginActivity;
import net.renvifen.hamiapps.am.user.UserUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Runs before every test, so each one begins from the same device state.
     */
    @org.junit.Before
    public void setUp() {
        TestDevice.setUp(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through resume; the idle that follows runs work posted during
     * start-up, so url() sees the first load.
     */
    private static <T extends BrowserActivity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Null when the WebView has not loaded anything.
     */
    private static String url(BrowserActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void launcherLoadsTheStoreHomeAndItsMenuOpensThePackageManagerAndSettings() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Constants.HOME_URL, url(main));
        // The start-up helpers run on launch.
        assertNotNull(shadowOf(main).getNextStartedService());

        // A RoboMenuItem carries only the id, so this checks that the activity chooses by item id.
        // getNextStartedActivity pops started intents in order, one for each selection.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_package_manager));
        assertEquals(PackageMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinksAndTheUpdateListOpenTheirStorePages() {
        // The id query parameter is appended to the page URL: "details?id=1002" gives DETAILS_URL
        // followed by "1002".
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hamiapps://details?id=1002")));
        assertEquals(Constants.DETAILS_URL + "1002", url(main));

        // A new intent to the running activity reloads its existing WebView; no second activity is
        // created.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hamiapps://brandShelf?id=7")));
        assertEquals(Constants.BRAND_SHELF_URL + "7", url(main));
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hamiapps://monthShelf?id=8")));
        assertEquals(Constants.MONTH_SHELF_URL + "8", url(main));
        main.onNewIntent(new Intent(Constants.ACTION_UPDATE_LIST));
        assertEquals(Constants.UPDATE_LIST_URL, url(main));

        // This action starts another activity instead of loading a page. Started intents without a
        // component are skipped until one with a component is found, and that one must carry the
        // same action.
        main.onNewIntent(new Intent(Constants.ACTION_UPDATE_LIST_MSG));
        Intent pm = shadowOf(main).getNextStartedActivity();
        while (pm != null && pm.getComponent() == null) pm = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.ACTION_UPDATE_LIST_MSG, pm.getAction());
    }

    @Test
    public void signInReturnsTheUserIdToTheCaller() {
        // Only the prefix is compared, because query parameters follow LOGIN_URL.
        LoginActivity login = start(LoginActivity.class, new Intent(Constants.ACTION_LOGIN).putExtra(Constants.KEY_INT_SDK_VERSION, 1));
        assertTrue(url(login).startsWith(Constants.LOGIN_URL));

        // User data signed with any other key is refused and no user is kept.
        assertEquals(0, login.mJavaScript.setUserId("<user><userId>alice</userId></user>", "00ff"));
        // A refused signature stores no user and leaves the sign-in screen open.
        assertNull(UserUtility.getUserInfo(login));
        assertFalse(login.isFinishing());

        // What setUserId posts once the signature verifies.
        Message m = login.mHandler.obtainMessage(1, "alice");
        // Message what=1 with the user id as obj; idling delivers it, and the activity finishes
        // with RESULT_OK and the id under KEY_STRING_USER_ID.
        login.mHandler.sendMessage(m);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice", shadowOf(login).getResultIntent().getStringExtra(Constants.KEY_STRING_USER_ID));
    }

    @Test
    public void aLicencePurchaseReturnsOkOnlyForTheCallersPackage() {
        PurchaseActivity purchase = start(PurchaseActivity.class, new Intent(Constants.ACTION_PURCHASE_LICENSE)
                .putExtra(Constants.KEY_STRING_PACKAGE_NAME, "com.example.chess").putExtra(Constants.KEY_INT_LICENSE_TYPE, 0)
                .putExtra(Constants.KEY_INT_SDK_VERSION, 1));
        // The query lists packageName, licenseType and sdkVersion in that order, taken from the
        // extras.
        assertEquals(Constants.PURCHASE_LICENSE_URL + "packageName=com.example.chess&licenseType=0&sdkVersion=1", url(purchase));

        // A purchase reported for another package leaves the screen open; only the caller's
        // package finishes it with RESULT_OK.
        purchase.mJavaScript.notifyPurchase("com.example.notes");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isFinishing());

        purchase.mJavaScript.notifyPurchase("com.example.chess");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }

    @Test
    public void anInAppPurchaseReturnsItsTransactionAndClosingCancels() {
        // The product identifier extra is carried into the page URL as PRODUCT_IDENTIFIER.
        StoreActivity store = start(StoreActivity.class, new Intent(Constants.ACTION_IN_APP_PURCHASE)
                .putExtra(Constants.KEY_STRING_PACKAGE_NAME, "com.example.chess").putExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER, "gems10"));
        assertTrue(url(store).startsWith(Constants.IN_APP_PURCHASE_URL));
        assertTrue(url(store).contains("PRODUCT_IDENTIFIER=gems10"));

        // The second argument comes back to the caller as KEY_STRING_TRANSACTION_IDENTIFIER.
        store.mJavaScript.notifyInAppPurchase("com.example.chess", "T1", "gems10", 1, "R1", "2026-12-01", "2026-12-08");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertEquals("T1", shadowOf(store).getResultIntent().getStringExtra(Constants.KEY_STRING_TRANSACTION_IDENTIFIER));

        // Started with no extras; closeAM still finishes it, with RESULT_CANCELED.
        StoreActivity closed = start(StoreActivity.class, new Intent(Constants.ACTION_IN_APP_PURCHASE));
        closed.mJavaScript.closeAM();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void cookiesAreSetAndResetOnEveryStoreDomain() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Returns 1 and stores the name without its surrounding spaces. The cookie then shows up
        // under both the mall and the fans root URL.
        assertEquals(1, main.mJavaScript.setCookie(" token ", "abc"));
        shadowOf(Looper.getMainLooper()).idle();
        CookieManager cookies = CookieManager.getInstance();
        assertTrue(cookies.getCookie(Constants.MALL_ROOT_URL).contains("token=abc"));
        assertTrue(cookies.getCookie(Constants.HAMIFANS_ROOT_URL).contains("token=abc"));

        // Resetting writes COOKIE_RESET_VALUE under the name instead of removing the cookie, and
        // it is checked here on a third root.
        main.mJavaScript.resetCookie("token");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cookies.getCookie(Constants.APPS_ROOT_URL).contains("token=" + Constants.COOKIE_RESET_VALUE));
        // A name that is blank after trimming is refused with 0.
        assertEquals(0, main.mJavaScript.setCookie(" ", "x"));
    }

    @Test
    public void theDevicesFeaturesAndGlEsVersionAnswerThePage() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The GL ES entry has no name and stays out of the list; it gives the version.
        assertEquals(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, main.mJavaScript.getSystemAvailableFeatures());
        // Major and minor come from the one reported GL ES version.
        assertEquals(3, main.mJavaScript.getGlEsMajorVersion());
        assertEquals(1, main.mJavaScript.getGlEsMinorVersion());
    }

    @Test
    public void ratingIsAllowedAfterADayInstalledOrFiveUses() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // A package with no recorded usage may not be rated.
        assertEquals(0, main.mJavaScript.isAllowScore("com.example.chess"));
        // A usage recorded exactly ALLOW_SCORE_INSTALLED_INTERVAL ago is already old enough.
        UsageUtility.addUsage(main, "com.example.chess", System.currentTimeMillis() - Constants.ALLOW_SCORE_INSTALLED_INTERVAL);
        assertEquals(1, main.mJavaScript.isAllowScore("com.example.chess"));

        // A usage recorded now is too recent, and its use count starts below the threshold.
        UsageUtility.addUsage(main, "com.example.notes", System.currentTimeMillis());
        assertEquals(0, main.mJavaScript.isAllowScore("com.example.notes"));
        // Writing use_count through the content URI with the package name appended sets the count
        // to the threshold. Reaching it is enough, even for a fresh install.
        ContentValues values = new ContentValues();
        values.put("use_count", Constants.ALLOW_SCORE_USED_COUNT);
        main.getContentResolver().update(Uri.withAppendedPath(net.renvifen.hamiapps.am.usage.Usage.CONTENT_URI, "com.example.notes"),
                values, null, null);
        assertEquals(1, main.mJavaScript.isAllowScore("com.example.notes"));
    }

    @Test
    public void downloadAppQueuesTheDownloadAndReportsNothingForBadArguments() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // With a null URL, nothing is queued and isDownloaded stays 0.
        main.mJavaScript.downloadApp("com.example.chess", 5, null, "com.example.chess", "Chess");
        assertEquals(0, main.mJavaScript.isDownloaded("com.example.chess", 5));
        // A valid URL queues the download, gives a non-zero isDownloaded, and records a usage row
        // for the package.
        main.mJavaScript.downloadApp("com.example.chess", 5, "http://shop.example/buy/apk/com.example.chess-5.apk", "com.example.chess", "Chess");
        assertNotEquals(0, main.mJavaScript.isDownloaded("com.example.chess", 5));
        assertNotNull(UsageUtility.getUsageInfo(main, "com.example.chess"));

        // No room anywhere: the page is told by a message to the user.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        // The data directory is given 100 blocks with only 1 free and 1 available, and external
        // storage is removed above, so neither place has room.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100, 1, 1);
        main.mJavaScript.downloadApp("com.example.notes", 3, "http://shop.example/buy/apk/com.example.notes-3.apk", "com.example.notes", "Notes");
        // The toast is posted, so the looper must idle before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.browser_no_space_text), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

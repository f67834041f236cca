/*
 * Exercises the settings screen under Robolectric, with a new SettingsActivity built for each
 * test. A test fires a preference's click listener, drains the main looper so the dialogs and
 * stored values it causes settle, then checks the results through SettingsUtility, preference
 * summaries and enabled states. The helpers build on one another: click uses pref, and typeAndOk
 * uses dialog. typeAndOk fills the PIN field of the newest dialog and presses OK only when it is
 * enabled, so a sequence of calls walks through a chain of PIN dialogs.
 */
package net.renvifen.hamiapps.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the preference screen
        // exists before any pref() lookup.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private Preference pref(String key) {
        return settings.getPreferenceScreen().findPreference(key);
    }

    private void click(String key) {
        Preference p = pref(key);
        // Calls the registered listener directly, without toggling a checkbox, so a key with no
        // listener would throw NullPointerException here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // Runs what the listener posted, such as showing a dialog, before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recently shown alert dialog, so after one dialog leads to the next, each
     * call acts on the newer one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void typeAndOk(String pin) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.type_pin_edit)).setText(pin);
        // Checks the four-character minimum: "123" must leave OK disabled, while "1234" and
        // "12345" enable it.
        assertEquals(pin.length() >= 4, d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // With OK disabled the same dialog stays on screen, so the next typeAndOk types into it
        // again.
        if (d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearCacheTellsTheBrowserAndSaysSo() {
        click("clear_cache_preference");
        // The first broadcast sent during this test must be the cache-clearing action, and the
        // summary must switch to the done text.
        assertEquals(Constants.ACTION_CLEAR_CACHE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(app.getString(R.string.main_settings_clear_cache_done_summary), pref("clear_cache_preference").getSummary());
    }

    @Test
    public void theContentFilterKeepsThePickedItemAndThoseAboveIt() {
        // The default stores all four categories as "1".
        assertEquals("1,1,1,1", SettingsUtility.getContentFilteringCategory(app));
        click("content_filtering_preference");
        ListView list = dialog().getListView();
        // Picks item 1; the stored "1,1,0,0" shows items 0 and 1 kept and items 2 and 3 cleared,
        // with the index 1 saved separately.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1,1,0,0", SettingsUtility.getContentFilteringCategory(app));
        assertEquals(1, SettingsUtility.contentFilteringIndex(app));
    }

    @Test
    public void thePinLocksAndUnlocksTheProtectedEntries() {
        CheckBoxPreference usePin = (CheckBoxPreference) pref("use_pin_preference");
        // Sets the state the user asks for before the click, because click() leaves the checkbox
        // as it is.
        usePin.setChecked(true);
        click("use_pin_preference");
        // No PIN yet: it is set and confirmed first; three digits are not enough.
        typeAndOk("123");
        // With no stored PIN the first valid entry sets it and the next one confirms it.
        typeAndOk("1234");
        typeAndOk("1234");
        assertEquals("1234", SettingsUtility.getLockPIN(app));
        assertTrue(usePin.isChecked());
        // While the PIN is on, these three guarded entries stay disabled.
        assertFalse(pref("content_filtering_preference").isEnabled());
        assertFalse(pref("purchase_reconfirm_preference").isEnabled());
        assertFalse(pref("set_change_pin_preference").isEnabled());

        usePin.setChecked(false);
        click("use_pin_preference");
        // A wrong PIN shows a message dialog with the incorrect-PIN text; its OK button brings
        // back the PIN entry, which the correct PIN then answers.
        typeAndOk("9999");
        assertEquals(app.getString(R.string.main_settings_incorrent_pin), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        typeAndOk("1234");
        assertFalse(usePin.isChecked());
        assertTrue(pref("content_filtering_preference").isEnabled());
    }

    @Test
    public void aPinOfFiveDigitsLocksAndUnlocksTheEntries() {
        CheckBoxPreference usePin = (CheckBoxPreference) pref("use_pin_preference");
        usePin.setChecked(true);
        click("use_pin_preference");
        typeAndOk("12345");
        typeAndOk("12345");
        assertTrue(usePin.isChecked());
        assertFalse(pref("content_filtering_preference").isEnabled());

        usePin.setChecked(false);
        click("use_pin_preference");
        typeAndOk("12345");
        assertFalse(usePin.isChecked());
        assertTrue(pref("content_filtering_preference").isEnabled());
    }

    @Test
    public void theUnknownSourcesHelperOpensTheSystemSettingsAndCloses() {
        AppsSettingConfirmActivity helper = Robolectric.buildActivity(AppsSettingConfirmActivity.class).setup().get();
        helper.findViewById(R.id.apps_setting_confirm_button).performClick();
        Intent opened = shadowOf(helper).getNextStartedActivity();
        // Only the action prefix is checked, so any system settings screen passes.
        assertTrue(opened.getAction().startsWith("android.settings."));
        assertTrue(helper.isFinishing());
    }
}

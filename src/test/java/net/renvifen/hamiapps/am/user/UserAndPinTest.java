/*
 * Robolectric tests for the lock PIN and for stored user data. The PIN is kept encrypted in the
 * running-info preferences and read back as plain text, and a plain PIN under the older key is
 * moved to the encrypted one on first read. DESEncryption must return text, including non-ASCII
 * text, exactly as given. User data is refused when its signature does not verify, and a parsed
 * UserInfo only passes checkValid when its user ID is not empty and its IMEI and IMSI match the
 * device that TestDevice.setUp prepares.
 */
package net.renvifen.hamiapps.am.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAndPinTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        net.renvifen.hamiapps.am.TestDevice.setUp(context);
    }

    @Test
    public void pinIsStoredEncryptedAndReadBack() {
        SettingsUtility.setLockPIN(context, "1234");
        // Reads the raw preference value, bypassing SettingsUtility, to show that what is stored
        // is not the PIN itself.
        String stored = AMUtility.getRunningInfoPreference(context).getString("settings_lock_new_pin", null);
        assertNotNull(stored);
        assertNotEquals("1234", stored.trim());
        assertEquals("1234", SettingsUtility.getLockPIN(context));
    }

    @Test
    public void storedUserDataKeepsItsNonAsciiText() {
        String data = "<user><userId>\u9673\u5c0f\u660e</userId></user>";
        assertEquals(data, net.renvifen.hamiapps.am.utility.DESEncryption.decrypt(net.renvifen.hamiapps.am.utility.DESEncryption.encrypt(data)));
    }

    @Test
    public void aPlainPinOfAnOlderVersionIsMovedToTheEncryptedKey() {
        // commit writes synchronously, so the old key is in place before getLockPIN runs.
        AMUtility.getRunningInfoPreference(context).edit().putString("settings_lock_pin", "4321").commit();
        assertEquals("4321", SettingsUtility.getLockPIN(context));
        // Reading the PIN once is enough to remove the old plain key.
        assertFalse(AMUtility.getRunningInfoPreference(context).contains("settings_lock_pin"));
    }

    @Test
    public void userDataWhoseSignatureDoesNotVerifyIsRefused() {
        String data = "<user><userId>alice</userId><IMEI>356938035643809</IMEI><IMSI>466920123456789</IMSI></user>";
        // The signature does not verify against this data, so setUser keeps nothing that
        // getUserInfo will return.
        UserUtility.setUser(context, data, "302c02140102030405060708090a0b0c0d0e0f101112131402140102030405060708090a0b0c0d0e0f1011121314");
        assertNull(UserUtility.getUserInfo(context));
    }

    @Test
    public void userInfoMatchesOnlyTheDeviceItWasIssuedFor() {
        UserInfo user = new UserInfo();
        assertTrue(user.parse("<user><userId>alice</userId><IMEI>356938035643809</IMEI><IMSI>466920123456789</IMSI></user>"));
        assertEquals("alice", user.mId);
        assertTrue(UserUtility.checkValid(context, user));

        // Changing only the IMSI is enough to fail, so both device identifiers are compared.
        user.mIMSI = "466920000000000";
        assertFalse(UserUtility.checkValid(context, user));

        UserInfo noId = new UserInfo();
        // An empty userId fails even though the IMEI and IMSI match the device.
        noId.parse("<user><userId></userId><IMEI>356938035643809</IMEI><IMSI>466920123456789</IMSI></user>");
        assertFalse(UserUtility.checkValid(context, noId));
    }

    @Test
    public void aDeviceWithoutSimMatchesAnEmptyImsi() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null subscriber ID is how the device reports having no SIM.
        shadowOf(tm).setSubscriberId(null);
        UserInfo user = new UserInfo();
        user.parse("<user><userId>bob</userId><IMEI>356938035643809</IMEI><IMSI/></user>");
        // An empty IMSI element parses to an empty string, not null, and that empty value matches
        // the device without a SIM.
        assertEquals("", user.mIMSI);
        assertTrue(UserUtility.checkValid(context, user));
    }
}

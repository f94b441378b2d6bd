/*
 * Checks what the app does on its first screen at start. Each test boots the phone through Screens
 * and may seed the settings or the legacy "MFAB" preferences. It then launches ActivityLauncher
 * and opens whichever screen the launcher asked for. The enrollment flag decides between the
 * Enrollment and Authenticate screens. A legacy RSA pair in preferences is expected to land under
 * the key store alias "AuthenticateKey", mark the phone enrolled with the old PC name and leave
 * both key entries deleted. Entries that cannot be read as Base64 end in the fatal alert with no
 * next screen.
 */
package com.intel.authenticate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Base64;

import com.intel.auth13217.R;
import com.intel.authenticate.activity.AuthenticateActivity;
import com.intel.authenticate.activity.EnrollmentActivity;
import com.intel.authenticate.security.SecureDataStore;
import com.intel.authenticate.utils.AuthenticateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import standin.RecordingBluetoothAdapter;

/** Jobs 1 and 2: starting the app, and moving a legacy key into the key store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class LaunchTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each launch finds the key store installed and the radio on and
     * connectable.
     */
    @Before
    public void bootPhone() {
        Screens.bootPhone();
    }

    @Test
    public void notEnrolledLandsOnEnrollmentWithTheAssetFont() throws Exception {
        Screens.launch();
        // openNext reads the intent the launcher started, and get() gives the created activity,
        // whose class shows which screen the launcher chose.
        assertEquals(EnrollmentActivity.class, Screens.openNext().get().getClass());
        // The launcher is expected to swap the default typeface for the asset font, so the shadow
        // of Typeface.DEFAULT reports that family name.
        assertEquals("IntelClear_Lt.ttf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
    }

    @Test
    public void enrolledLandsOnAuthenticate() throws Exception {
        // Only the enrollment flag changes before launch, so the route to Authenticate comes from
        // that flag alone.
        new AuthenticateSettings(_context).setIsEnrolled(true, "DESKTOP-7");
        Screens.launch();
        assertEquals(AuthenticateActivity.class, Screens.openNext().get().getClass());
    }

    @Test
    public void exceptionAtStartShowsTheFatalAlert() {
        // Neither value is valid Base64, so the legacy move throws during start; idle() then runs
        // what the launcher posted to the main looper, so that the alert exists.
        legacyPreferences("not base64!", "not base64!");
        Screens.launch();
        Screens.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_context.getString(R.string.fatal_exception_message), shadowOf(alert).getMessage());
        // No next started activity means the launcher stopped at the alert instead of opening a
        // screen.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    /**
     * Writes both key entries and an old PC name with commit(), which writes at once, so the
     * launcher reads them on its first start. It returns the preferences so the test can check
     * that the entries were removed.
     */
    private SharedPreferences legacyPreferences(String publicKey, String privateKey) {
        SharedPreferences legacy = _context.getSharedPreferences("MFAB", Context.MODE_PRIVATE);
        legacy.edit().putString("AndroidPublicKey", publicKey).putString("AndroidPrivateKey", privateKey)
                .putString("remoteDeviceName", "OLD-PC").commit();
        return legacy;
    }

    @Test
    public void legacyKeyMovesIntoTheKeyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair is stored the way the legacy entries hold it: the encoded key bytes
        // as Base64 text.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        SharedPreferences legacy = legacyPreferences(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT),
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));

        Screens.launch();

        assertEquals(AuthenticateActivity.class, Screens.openNext().get().getClass());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null, null);
        // The private key under the alias must hold exactly the legacy bytes, and SecureDataStore
        // must return the same public key, so the pair was imported rather than newly made.
        assertArrayEquals(pair.getPrivate().getEncoded(), store.getKey("AuthenticateKey", null).getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), new SecureDataStore(_context).getRsaPublic().getEncoded());
        AuthenticateSettings settings = new AuthenticateSettings(_context);
        assertTrue(settings.getIsEnrolled());
        assertEquals("OLD-PC", settings.getRemoteDeviceName());
        // After the move both key entries are gone; the device name entry is not checked.
        assertNull(legacy.getString("AndroidPrivateKey", null));
        assertNull(legacy.getString("AndroidPublicKey", null));
    }

    @Test
    public void legacyEntryThatIsNoKeyLeavesThePhoneNotEnrolled() throws Exception {
        // These values read as Base64 but are no key, so the move fails without an alert, the
        // phone stays not enrolled and the launcher opens Enrollment.
        legacyPreferences("AAAA", "AAAA");
        Screens.launch();
        assertEquals(EnrollmentActivity.class, Screens.openNext().get().getClass());
        assertFalse(new AuthenticateSettings(_context).getIsEnrolled());
    }
}

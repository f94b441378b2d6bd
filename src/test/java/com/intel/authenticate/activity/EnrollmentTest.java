/*
 * Drives the Enrollment screen against a PC object that talks to the phone through the Bluetooth
 * adapter shadowed by RecordingBluetoothAdapter. Before each test the phone boots, the PC named
 * DESKTOP-7 is created, the launcher runs and the screen opens. The test then waits for the
 * waiting-for-connection text. After that, tests keep the protocol order the screen needs: the PC
 * connects and begins enrollment, the user sends the PIN, the PC receives the phone's public key
 * and sends its keys, and then it receives the phone's confirmation. Helpers read the screen texts
 * and the key under the alias "AuthenticateKey" to see when a fresh key has been made.
 */
package com.intel.authenticate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.auth13217.R;
import com.intel.authenticate.Screens;
import com.intel.authenticate.utils.AuthenticateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import standin.PcStandIn;
import standin.RecordingBluetoothAdapter;

/** Jobs 3, 4, 5, 5a and 5b: the Enrollment screen, discoverability and enrolling with a PC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class EnrollmentTest {
    private final Context _context = RuntimeEnvironment.getApplication();
    /**
     * Created in setup before the screen opens.
     */
    private PcStandIn _pc;
    /**
     * Its get() returns a new activity after the screen restarts itself, so the helpers call get()
     * each time instead of keeping one activity.
     */
    private ActivityController<EnrollmentActivity> _controller;

    @Before
    public void openEnrollmentScreen() throws Exception {
        Screens.bootPhone();
        _pc = new PcStandIn("DESKTOP-7");
        Screens.launch();
        _controller = Screens.openNext();
        // Waiting for this text means every test starts with the screen already listening.
        Screens.idleUntil(() -> shows(_context.getString(R.string.connection_waiting)));
    }

    private boolean shows(String text) {
        return Screens.texts(_controller.get()).contains(text);
    }

    private View view(int id) {
        return _controller.get().findViewById(id);
    }

    /**
     * Reads the key store directly and gives null when the alias does not exist yet, otherwise the
     * certificate's public key, so callers can tell whether the screen has made its key.
     */
    private static PublicKey storedKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null, null);
        return store.containsAlias("AuthenticateKey") ? store.getCertificate("AuthenticateKey").getPublicKey() : null;
    }

    /**
     * Runs the main looper until the stored key differs from old, which is null for the first key.
     * Public keys compare by value, so only a newly generated pair ends the wait. Key store
     * exceptions become AssertionError because the BooleanSupplier cannot throw checked
     * exceptions.
     */
    private static PublicKey awaitNewKey(PublicKey old) throws Exception {
        Screens.idleUntil(() -> {
            try {
                PublicKey key = storedKey();
                return key != null && !key.equals(old);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return storedKey();
    }

    /**
     * Brings the screen to PIN entry in the order it needs: connect, wait for the connected text,
     * then begin enrollment and wait until the PIN input container becomes visible.
     */
    private void reachPinEntry() throws Exception {
        _pc.connect();
        Screens.idleUntil(() -> shows("Connected to DESKTOP-7"));
        _pc.beginEnrollment();
        Screens.idleUntil(() -> view(R.id.send_text_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void screenMakesAFreshKeyListensAndShowsItsStatus() throws Exception {
        PublicKey first = awaitNewKey(null);
        // A modulus of 2048 bits shows the key size the screen asked for.
        assertEquals(2048, ((RSAPublicKey) first).getModulus().bitLength());
        assertFalse(new AuthenticateSettings(_context).getIsEnrolled());
        assertTrue(shows(_context.getString(R.string.discoverable_only_visible_to_paired_devices)));
        _pc.connect();
        Screens.idleUntil(() -> shows("Connected to DESKTOP-7"));
    }

    @Test
    public void discoverabilityIsAskedForAndTheTextFollowsTheScanMode() throws Exception {
        view(R.id.ButtonDiscoverable).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());

        // The scan mode is set on the adapter shadow first and the broadcast then tells the
        // screen, so the text follows the adapter state once the broadcast is handled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        _context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        Screens.idleUntil(() -> shows(_context.getString(R.string.discoverable_device_is_discoverable)));
        // Once the phone is discoverable the button is hidden, and a click on it starts no further
        // request.
        assertEquals(View.INVISIBLE, view(R.id.ButtonDiscoverable).getVisibility());
        view(R.id.ButtonDiscoverable).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void enrollsWithThePcWhenThePinIsRight() throws Exception {
        awaitNewKey(null);
        reachPinEntry();
        ((EditText) view(R.id.edit_text_out)).setText(_pc.pinText());
        view(R.id.pin_send_button).performClick();

        // True means the PC accepted the phone's public-key reply, so the PIN matched. These steps
        // must run in this order: key reply, PC keys, confirmation.
        assertTrue(_pc.receivePublicKey());
        _pc.sendKeys();
        assertTrue(_pc.receiveKeyConfirmation());
        Screens.idleUntil(() -> _context.getString(R.string.activity_main_toast_trustestablished)
                .equals(ShadowToast.getTextOfLatestToast()));
        AuthenticateSettings settings = new AuthenticateSettings(_context);
        assertTrue(settings.getIsEnrolled());
        assertEquals("DESKTOP-7", settings.getRemoteDeviceName());
        // Advances the main looper clock by 2000 ms so that the delayed start of the Authenticate
        // screen runs.
        Screens.idleFor(2000);
        assertEquals(AuthenticateActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPinFailsAndStartAgainBeginsAfresh() throws Exception {
        PublicKey first = awaitNewKey(null);
        reachPinEntry();
        String pin = _pc.pinText();
        EditText field = (EditText) view(R.id.edit_text_out);
        // Only the first symbol changes, to 0 or 1, so the PIN stays well-formed but no longer
        // matches; for example, a PIN starting with 0 is sent starting with 1.
        field.setText((pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1));
        // Sends with the keyboard's send action instead of the button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);

        // False shows that the PC refused the reply made with the wrong PIN.
        assertFalse(_pc.receivePublicKey());
        Screens.idleUntil(() -> view(R.id.start_again_button).getVisibility() == View.VISIBLE);
        assertEquals(_context.getString(R.string.activity_main_failedtrust), ShadowToast.getTextOfLatestToast());
        TextView error = (TextView) view(R.id.main_pin_error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(_context.getString(R.string.activity_main_pindoesnotmatch), error.getText().toString());
        assertFalse(new AuthenticateSettings(_context).getIsEnrolled());

        // The failed activity is kept to prove that start again recreates the screen rather than
        // resetting it. The new activity hides the error and makes a key different from first.
        EnrollmentActivity failed = _controller.get();
        view(R.id.start_again_button).performClick();
        Screens.idle();
        assertNotEquals(failed, _controller.get());
        assertEquals(View.INVISIBLE, view(R.id.main_pin_error_text).getVisibility());
        awaitNewKey(first);
        _pc.connect();
    }

    @Test
    public void emptyPinAsksForAPinAndSendsNothing() throws Exception {
        reachPinEntry();
        view(R.id.pin_send_button).performClick();
        assertEquals(_context.getString(R.string.activity_main_invalidpin), ShadowToast.getTextOfLatestToast());
        // Waits 500 ms for any reply; null shows that nothing went out.
        assertNull(_pc.receiveReply(500));
    }

    @Test
    public void signedMessageWhileNotEnrolledShowsTheAlertWhoseOkStopsTheApp() throws Exception {
        _pc.connect();
        // A signed request with a 32-byte signature field at the current spec version reaches a
        // phone that is not enrolled, which answers with the alert naming the PC.
        _pc.sendRssiRequest(new byte[32], PcStandIn.SPEC_VERSION);
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_context.getString(R.string.not_enrolled_message, "DESKTOP-7"), shadowOf(alert).getMessage());
        // endsProcess traps System.exit, so pressing OK can be shown to end the process without
        // ending the test JVM.
        assertTrue(Screens.endsProcess(() -> Screens.tap(alert.getButton(AlertDialog.BUTTON_POSITIVE))));
        // The listener ends after the alert; closing the screen waits for it, as Android would.
        _controller.pause().stop().destroy();
    }
}

package com.intel.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;

import com.intel.auth13217.R;
import com.intel.authenticate.activity.AuthenticateActivity;
import com.intel.authenticate.activity.EnrollmentActivity;
import com.intel.authenticate.utils.AuthenticateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RecordingBluetoothAdapter;

/** Job 1: starting the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class LaunchTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void bootPhone() {
        Screens.bootPhone();
    }

    @Test
    public void notEnrolledLandsOnEnrollmentWithTheAssetFont() throws Exception {
        Screens.launch();
        assertEquals(EnrollmentActivity.class, Screens.openNext().getClass());
        assertEquals("IntelClear_Lt.ttf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
    }

    @Test
    public void enrolledLandsOnAuthenticate() throws Exception {
        new AuthenticateSettings(_context).setIsEnrolled(true, "DESKTOP-7");
        Screens.launch();
        assertEquals(AuthenticateActivity.class, Screens.openNext().getClass());
    }

    @Test
    public void exceptionAtStartShowsTheFatalAlert() {
        _context.getSharedPreferences("MFAB", Context.MODE_PRIVATE).edit()
                .putString("AndroidPublicKey", "not base64!").putString("AndroidPrivateKey", "not base64!").commit();
        Screens.launch();
        Screens.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_context.getString(R.string.fatal_exception_message), shadowOf(alert).getMessage());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }
}

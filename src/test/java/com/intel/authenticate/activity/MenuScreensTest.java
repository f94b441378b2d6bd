/*
 * Checks the menu screens, back handling and crash handling. Each test boots the phone and marks
 * external storage as mounted, then launches the app and opens the screen the launcher chose. Menu
 * items are selected through Screens.selectMenuItem, and the screens they start are opened with
 * openNext. Shared state runs through AuthenticateSettings, which the tests set and read, and
 * through the MfaLog singleton, whose enabled flag and log directory hold the file-logging state.
 * Alerts are read after idling the main looper, and endsProcess checks that OK on a fatal alert
 * ends the process.
 */
package com.intel.authenticate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Switch;

import com.intel.auth13217.R;
import com.intel.authenticate.Screens;
import com.intel.authenticate.service.AuthenticationService;
import com.intel.authenticate.utils.AuthenticateSettings;
import com.intel.authenticate.utils.MfaLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.RecordingBluetoothAdapter;

/** Jobs 9, 10, 11 and 13: the menus, About, Settings with file logging, back and crashes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class MenuScreensTest {
    /**
     * The permission file logging asks for, as the array that onRequestPermissionsResult is given.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application _application = RuntimeEnvironment.getApplication();
    private final AuthenticateSettings _settings = new AuthenticateSettings(_application);

    @Before
    public void bootPhone() {
        Screens.bootPhone();
        // The logging tests below write and delete log files, so external storage is reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Launches afresh on each call and returns the screen the launcher asked for, typed by the
     * caller.
     */
    private <T extends Activity> T launch() throws Exception {
        Screens.launch();
        return Screens.<T>openNext().get();
    }

    private <T extends Activity> ActivityController<T> openFromMenu(Activity screen, int item) throws Exception {
        Screens.selectMenuItem(screen, item);
        return Screens.openNext();
    }

    /**
     * Idles first because the dialog is shown from a message that the tap or menu posted; it
     * returns the latest dialog shown.
     */
    private static AlertDialog alert() {
        Screens.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Lists the names in the logger's directory that start with authenticateLog.
     */
    private static String[] logFiles() {
        return MfaLog.instance().logDirectory().list((dir, name) -> name.startsWith("authenticateLog"));
    }

    @Test
    public void cancelEnrollmentAsksAndOnlyYesCancels() throws Exception {
        _settings.setIsEnrolled(true, "DESKTOP-7");
        AuthenticateActivity screen = launch();

        // On the first pass No keeps the enrollment and stops no service. On the second pass Yes
        // clears enrollment, stops AuthenticationService and opens Enrollment.
        Screens.selectMenuItem(screen, R.id.action_cancel_enrollment);
        assertEquals(_application.getString(R.string.activity_enrollment_cancellationdialogue_text),
                shadowOf(alert()).getMessage());
        Screens.tap(alert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(_settings.getIsEnrolled());
        // A null next stopped service shows that No stopped nothing.
        assertNull(shadowOf(_application).getNextStoppedService());

        Screens.selectMenuItem(screen, R.id.action_cancel_enrollment);
        Screens.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(_settings.getIsEnrolled());
        assertEquals(AuthenticationService.class.getName(),
                shadowOf(_application).getNextStoppedService().getComponent().getClassName());
        assertEquals(EnrollmentActivity.class, Screens.openNext().get().getClass());
    }

    @Test
    public void aboutShowsVersionAndStatusAndOpensTheLinks() throws Exception {
        _settings.setIsEnrolled(true, "DESKTOP-7");
        ActivityController<AboutActivity> about = openFromMenu(launch(), R.id.action_about);
        String texts = Screens.texts(about.get());
        // The texts show the version and the PC name stored by setIsEnrolled.
        assertTrue(texts.contains("Version 1.0"));
        assertTrue(texts.contains("Paired with DESKTOP-7"));

        int[] links = {R.id.privacyLink, R.id.supportLink};
        int[] urls = {R.string.activity_about_privacy_link, R.string.activity_about_support_link};
        // links and urls are paired by index. Each tap must start an ACTION_VIEW intent whose data
        // is the URL from the matching string resource.
        for (int i = 0; i < links.length; i++) {
            Screens.tap(about.get().findViewById(links[i]));
            Intent browser = shadowOf(_application).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(_application.getString(urls[i])), browser.getData());
        }

        // pause() then resume() shows that the status is read again on resume, not only on create.
        _settings.setIsEnrolled(false, "");
        about.pause().resume();
        assertTrue(Screens.texts(about.get()).contains("Not enrolled"));
    }

    @Test
    public void fileLoggingIsAskedForAndKept() throws Exception {
        SettingsActivity settings = this.<SettingsActivity>openFromMenu(launch(), R.id.action_settings).get();
        ((Switch) settings.findViewById(R.id.LoggerToggle)).setChecked(true);
        assertEquals(STORAGE[0], shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        // A denied result leaves both the logger and the stored setting off.
        settings.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(MfaLog.instance().isEnabled());
        assertFalse(_settings.getIsLogging());

        // The permission is granted on the application before the granted result is delivered,
        // matching what Android would report after a real grant.
        shadowOf(_application).grantPermissions(STORAGE);
        settings.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        MfaLog.i("a line for the log file");
        // Reads back the first matching file to prove that the logged line reached disk.
        File log = new File(MfaLog.instance().logDirectory(), logFiles()[0]);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("a line for the log file"));
        assertTrue(_settings.getIsLogging());

        // After release() and the application's onCreate() the logger is enabled again, so the
        // setting kept in AuthenticateSettings survives an app start.
        MfaLog.release();
        _application.onCreate();
        assertTrue(MfaLog.instance().isEnabled());
    }

    @Test
    public void clearDeletesTheLogFilesAndHidesItself() throws Exception {
        shadowOf(_application).grantPermissions(STORAGE);
        SettingsActivity settings = this.<SettingsActivity>openFromMenu(launch(), R.id.action_settings).get();
        Switch toggle = settings.findViewById(R.id.LoggerToggle);
        // Switching logging on then off makes the Clear button visible.
        toggle.setChecked(true);
        toggle.setChecked(false);
        View clear = settings.findViewById(R.id.ClearLogButton);
        assertEquals(View.VISIBLE, clear.getVisibility());

        Screens.tap(clear);
        // Tapping Clear leaves no authenticateLog file and hides the button as GONE.
        assertEquals(0, logFiles().length);
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void backGoesToTheHomeScreenAndKeepsTheScreen() throws Exception {
        // The first launch is not enrolled and gives Enrollment; the second is enrolled and gives
        // Authenticate.
        Activity enrollment = launch();
        _settings.setIsEnrolled(true, "DESKTOP-7");
        Activity authenticate = launch();
        for (Activity screen : new Activity[]{enrollment, authenticate}) {
            // On both screens, back starts the home screen and leaves the activity unfinished.
            screen.onBackPressed();
            Intent home = shadowOf(_application).getNextStartedActivity();
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void uncaughtExceptionShowsTheFatalAlertWhoseOkStopsTheApp() throws Exception {
        launch();
        // A looper thread with the screen's handler crashes as the main thread would: the exception
        // leaves its message loop, which has to go on for the alert to work.
        HandlerThread crashing = new HandlerThread("crashing");
        // Gives the new thread the handler the test thread uses, so the crash is handled the way a
        // main-thread crash would be.
        crashing.setUncaughtExceptionHandler(Thread.currentThread().getUncaughtExceptionHandler());
        crashing.start();
        Handler handler = new Handler(crashing.getLooper());
        handler.post(() -> {
            throw new IllegalStateException("crash");
        });
        // The second posted task only runs if the loop survived the exception, and the latch waits
        // up to 5 s for it.
        CountDownLatch looping = new CountDownLatch(1);
        handler.post(looping::countDown);
        assertTrue(looping.await(5, TimeUnit.SECONDS));
        assertEquals(_application.getString(R.string.fatal_exception_message), shadowOf(alert()).getMessage());
        assertTrue(Screens.endsProcess(() -> Screens.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE))));
        // Quits the looper thread so that it does not outlive the test.
        crashing.quit();
    }
}

package com.intel.authenticate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RecordingBluetoothAdapter;

/**
 * The start: `mvn -B test -Dtest=StartApp`. Robolectric creates MainApplication from the
 * manifest; this plays the launcher, opens the screen the app asks for and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Screens.bootPhone();
        Screens.launch();
        Activity screen = Screens.openNext().get();
        Screens.idleUntil(() -> Screens.texts(screen).contains("Waiting for a connection"));
        System.out.println("Opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.print(Screens.texts(screen));
    }
}

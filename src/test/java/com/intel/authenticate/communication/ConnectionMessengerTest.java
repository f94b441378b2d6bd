/*
 * Checks how ConnectionMessenger turns its calls into main-looper messages. A handler on the main
 * looper copies each message it gets, since the original is recycled after it is handled. A fatal
 * error sent before setHandler reaches nobody. Then a formatted screen text, a PIN timeout, a
 * show-PIN text and a not-enrolled notice are sent. After idling, only three messages arrive, in
 * order, so UI_MSG_SHOW_PIN is not delivered in this sequence. The final loop checks that fromInt
 * gives back every MessageId from its own number.
 */
package com.intel.authenticate.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.intel.auth13217.R;
import com.intel.authenticate.Screens;
import com.intel.authenticate.communication.ConnectionMessenger.MessageId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMessengerTest {
    @Test
    public void routesEachIdToTheHandlerWithItsTextOrNone() {
        Context context = RuntimeEnvironment.getApplication();
        List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                received.add(Message.obtain(message));
            }
        };
        ConnectionMessenger messenger = new ConnectionMessenger(context.getResources());
        messenger.sendFatalError();
        messenger.setHandler(handler);
        messenger.displayMessage(R.string.activity_main_connectedto, "DESKTOP-7");
        messenger.sendStringToUI(MessageId.UI_PIN_TIMEOUT, R.string.pin_entry_timeout);
        messenger.sendStringToUI(MessageId.UI_MSG_SHOW_PIN, R.string.ok);
        messenger.sendNotEnrolled("DESKTOP-7");
        Screens.idle();

        assertEquals(3, received.size());
        assertEquals(MessageId.UI_MSG_WRITE_ON_SCREEN.messageId(), received.get(0).what);
        assertEquals("Connected to DESKTOP-7", received.get(0).getData().getString(ConnectionMessenger.BUNDLE_MESSAGE));
        assertEquals(MessageId.UI_PIN_TIMEOUT.messageId(), received.get(1).what);
        // The timeout carries no text in its bundle, even though a string id was passed with it.
        assertFalse(received.get(1).getData().containsKey(ConnectionMessenger.BUNDLE_MESSAGE));
        assertEquals(MessageId.UI_MSG_NOT_ENROLLED.messageId(), received.get(2).what);
        assertEquals("DESKTOP-7", received.get(2).getData().getString(ConnectionMessenger.BUNDLE_DEVICE_NAME));
        for (MessageId id : MessageId.values()) {
            assertEquals(id, MessageId.fromInt(id.messageId()));
        }
    }
}

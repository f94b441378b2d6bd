/*
 * Runs the Authenticate screen and AuthenticationService under Robolectric, with
 * RecordingBluetoothAdapter as the Bluetooth shadow and a PcStandIn named DESKTOP-7 at the far end
 * of the link. Setup boots the phone, gives the PC the phone key the app stored, marks the phone
 * enrolled with that PC and opens the screen that launch leads to, which queues a start request
 * for the service. Most tests build the service from that queued intent, connect the PC and send
 * RSSI requests. They then read the outcome from the PC's replies, from notification 23 and from
 * the screen's texts. After each test a message carrying PcStandIn.SPEC_VERSION is built and
 * dropped, so only what its constructor does with that version counts.
 */
package com.intel.authenticate.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import com.intel.auth13217.R;
import com.intel.authenticate.Screens;
import com.intel.authenticate.activity.ActivityLauncher;
import com.intel.authenticate.activity.AuthenticateActivity;
import com.intel.authenticate.communication.ConnectionListener;
import com.intel.authenticate.communication.ConnectionMessenger.MessageId;
import com.intel.authenticate.utils.AuthenticateSettings;
import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;
import com.intel.mfab.android.communication.btmessages.BtGeneralMessage;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageId;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standin.PcStandIn;
import standin.RecordingBluetoothAdapter;

/** Jobs 6, 7, 8 and 12: the Authenticate screen and the service that answers the PC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothAdapter.class)
public class AuthenticationServiceTest {
    /**
     * One application context serves the settings, the system services and the broadcasts, so what
     * the app posts is read back through the same Robolectric shadows.
     */
    private final Context _context = RuntimeEnvironment.getApplication();
    private PcStandIn _pc;
    private ActivityController<AuthenticateActivity> _screen;

    @Before
    public void enrolledPhone() throws Exception {
        // The key is stored and enrollment saved before launch, so the screen opened next already
        // shows DESKTOP-7, as the first test asserts.
        Screens.bootPhone();
        _pc = new PcStandIn("DESKTOP-7");
        _pc.setPhoneKey(Screens.storePhoneKey());
        new AuthenticateSettings(_context).setIsEnrolled(true, "DESKTOP-7");
        Screens.launch();
        _screen = Screens.openNext();
    }

    @After
    public void backToTheCurrentSpecVersion() {
        TlvDictionary version = new TlvDictionary();
        version.add(BtMessageTag.BTTLV_TAG_SPEC_VER.toShort(), PcStandIn.SPEC_VERSION);
        new BtGeneralMessage(BufferView.createFrom(version.writeObject()));
    }

    /** Android's part: runs the service the app asked to start. */
    private AuthenticationService runStartedService() {
        // getNextStartedService takes the intent off Robolectric's queue, unlike
        // peekNextStartedService. create and startCommand, with flags 0 and start id 1, then run
        // the service's onCreate and onStartCommand as Android would for one start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AuthenticationService.class, intent).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        // Reads what is posted under id 23 from the shadow notification manager; this is null
        // until the service has posted there.
        return shadowOf(_context.getSystemService(NotificationManager.class)).getNotification(23);
    }

    private String notificationText() {
        Notification notification = notification();
        // Gives null rather than throwing when nothing is posted yet, so idleUntil can poll this
        // before the service's first notification.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void authenticateScreenShowsThePcAndRunsTheServiceInTheForeground() {
        assertTrue(Screens.texts(_screen.get()).contains("Enrolled with DESKTOP-7"));
        // Peeked, not taken, so the intent is still queued for runStartedService below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(AuthenticationService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("receiver"));

        AuthenticationService service = runStartedService();
        String channel = _context.getString(R.string.notification_channel_id);
        // The channel must exist in the notification manager and must be the one the foreground
        // notification names.
        assertNotNull(_context.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        assertEquals(channel, shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void answersTheProximityRequestsOfThePc() throws Exception {
        runStartedService();
        _pc.connect();
        // Before sendKeys the phone holds no session key, so it answers with GET_RSSI_NO_KEY and
        // sends back the N_CUR value of the request.
        byte[] ncur = _pc.sendRssiRequest(new byte[32], PcStandIn.SPEC_VERSION);
        // The argument bounds the wait. receiveReply gives null when nothing arrives within it,
        // which the last step of this test relies on.
        PcStandIn.Reply noKey = _pc.receiveReply(20000);
        assertEquals(BtMessageId.MSGTYPE_GET_RSSI_NO_KEY, noKey.id);
        assertArrayEquals(ncur, PcStandIn.bytes(noKey.payload, BtMessageTag.BTTLV_TAG_N_CUR));
        _pc.sendKeys();
        assertTrue(_pc.receiveKeyConfirmation());

        // Once the keys are confirmed, a request under the session key gets a reply that verifies,
        // of type GET_RSSI_RESPONSE, with the same N_CUR and a MSG_REQ of 1.
        ncur = _pc.sendRssiRequest(_pc.sessionKey(), PcStandIn.SPEC_VERSION);
        PcStandIn.Reply rssi = _pc.receiveReply(20000);
        assertTrue(rssi.verified);
        assertEquals(BtMessageId.MSGTYPE_GET_RSSI_RESPONSE, rssi.id);
        assertArrayEquals(ncur, PcStandIn.bytes(rssi.payload, BtMessageTag.BTTLV_TAG_N_CUR));
        assertEquals(1, rssi.payload.getInt(BtMessageTag.BTTLV_TAG_MSG_REQ.toShort()));

        // With a session in place, a request under another key gets no reply at all; the wait is
        // kept short because null is the expected result.
        _pc.sendRssiRequest(new byte[32], PcStandIn.SPEC_VERSION);
        assertNull(_pc.receiveReply(1500));
    }

    @Test
    public void statusBecomesANotificationThatOpensTheApp() throws Exception {
        runStartedService();
        _pc.connect();
        Screens.idleUntil(() -> "Connected to DESKTOP-7".equals(notificationText()));
        // The notification's content intent is a PendingIntent; its saved intent shows that
        // tapping the notification opens ActivityLauncher.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ActivityLauncher.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pcOfAnotherSpecVersionIsReported() throws Exception {
        // Taken once and reused, since each round builds a fresh service from the same start
        // intent.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Paired by index: version 3 must be reported as mobile version not supported, and version
        // 0 as engine version not supported.
        short[] versions = {3, 0};
        int[] texts = {R.string.mobile_version_not_supported, R.string.engine_version_not_supported};
        for (int i = 0; i < versions.length; i++) {
            ServiceController<AuthenticationService> service =
                    Robolectric.buildService(AuthenticationService.class, serviceIntent).create().startCommand(0, 1);
            _pc.connect();
            // Only the version argument differs between the rounds; the report must appear both as
            // the notification and on the screen.
            _pc.sendRssiRequest(new byte[32], versions[i]);
            String text = _context.getString(texts[i]);
            Screens.idleUntil(() -> text.equals(notificationText()));
            assertTrue(Screens.texts(_screen.get()).contains(text));
            // The listener ends after the message; stopping the service waits for it, as Android would.
            service.destroy();
        }
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalStopsTheApp() throws Exception {
        runStartedService();
        _pc.connect();
        _pc.sendRssiRequest(new byte[32], PcStandIn.SPEC_VERSION);
        assertEquals(BtMessageId.MSGTYPE_GET_RSSI_NO_KEY, _pc.receiveReply(20000).id);
        // Takes off whatever the screen had already started for a result, so the peek below only
        // fires for the new Bluetooth request.
        shadowOf(_screen.get()).getNextStartedActivityForResult();
        // The adapter reads as off before the STATE_OFF broadcast arrives, and the PC drops the
        // link after it, so the app sees Bluetooth off when the connection ends.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        _context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        _pc.disconnect();
        Screens.idleUntil(() -> shadowOf(_screen.get()).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(_screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(_context.getString(R.string.notification_bluetooth_not_enabled), notificationText());
        // Answering the enable request with RESULT_CANCELED must end the process, which
        // Screens.endsProcess checks.
        assertTrue(Screens.endsProcess(
                () -> shadowOf(_screen.get()).receiveResult(request, Activity.RESULT_CANCELED, null)));
    }

    @Test
    public void bluetoothSwitchedOnAsTheAppAsksForItIsListenedOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, and the handler below watches for the listener's
        // UI_MSG_BLUETOOTH_NOT_ENABLED message.
        shadowOf(adapter).setEnabled(false);
        ConnectionListener listener = new ConnectionListener(_context);
        listener.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                if (message.what == MessageId.UI_MSG_BLUETOOTH_NOT_ENABLED.messageId()) {
                    // The user switches Bluetooth on just then, and Android tells the app at once.
                    shadowOf(adapter).setEnabled(true);
                    Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
                    for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                        // onReceive is called directly on each receiver whose filter has
                        // ACTION_STATE_CHANGED, so the news arrives at once on the sending thread
                        // rather than later through the looper.
                        if (receiver.intentFilter.hasAction(on.getAction())) receiver.broadcastReceiver.onReceive(_context, on);
                    }
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        });
        // There is no assertion: the test passes when nothing throws and join returns, after
        // closeConnection and interrupt have ended the listener's thread.
        listener.start();
        _pc.connect();
        listener.closeConnection();
        listener.interrupt();
        listener.join();
    }

    @Test
    public void bootCompletedEnqueuesTheWorkThatStartsTheService() {
        // Empties the started-service queue, so the only intent found later is the one
        // onHandleWork starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        _context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.idle();
        // The boot broadcast must leave a pending job with id 1000.
        assertNotNull(_context.getSystemService(JobScheduler.class).getPendingJob(1000));

        // The service is only created, not started, and onHandleWork is called on it directly. It
        // must in turn start AuthenticationService and pass on a receiver extra.
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        service.onHandleWork(new Intent().putExtra("receiver", new ResultReceiver(null)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AuthenticationService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("receiver"));
    }
}

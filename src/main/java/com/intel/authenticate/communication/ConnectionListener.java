/*
 * Runs the server-side Bluetooth protocol loop on its own thread. Each pass throttles rapid
 * retries, accepts or reuses a connection and reads one message. An unsigned begin-enrollment
 * message, when not yet enrolled, starts enrollment: read the salt, show a PIN, wait for setPin
 * from another thread, exchange keys and keep the session key. A signed message, when enrolled, is
 * an RSSI request that gets a signed reply carrying the last significant-motion event, or a no-key
 * reply followed by a key re-establishment. _terminate, set by closeConnection, ends the loop, and
 * upgrade exceptions break out of it.
 */
package com.intel.authenticate.communication;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;

import com.intel.auth13217.R;
import com.intel.authenticate.core.controllers.PinResponseReader;
import com.intel.authenticate.core.controllers.SignificantMotionManager;
import com.intel.authenticate.core.controllers.TrustEstablishmentManager;
import com.intel.authenticate.exception.ApplicationUpgradeException;
import com.intel.authenticate.exception.EngineUpgradeException;
import com.intel.authenticate.exception.EnrollmentException;
import com.intel.authenticate.security.SecureDataStore;
import com.intel.authenticate.utils.AuthenticateSettings;
import com.intel.authenticate.utils.MfaLog;
import com.intel.dal.common.core.BufferView;
import com.intel.mfab.android.communication.btmessages.BeginEnrollmentMessage;
import com.intel.mfab.android.communication.btmessages.BtGeneralMessage;
import com.intel.mfab.android.communication.btmessages.BtMessages;
import com.intel.mfab.android.communication.btmessages.BtSignedMessage;
import com.intel.mfab.android.communication.btmessages.GetRssiNoKeyResponse;
import com.intel.mfab.android.communication.btmessages.GetRssiRequestMessage;
import com.intel.mfab.android.communication.btmessages.GetRssiResponseMessage;

import java.io.IOException;

public class ConnectionListener extends Thread {
    private BtConnection _btConnection;
    private ConnectionMessenger _connectionMessenger;
    /**
     * Volatile because closeConnection writes it from another thread while run reads it.
     */
    private volatile boolean _terminate = false;
    /**
     * Handed from setPin to readPin under _pinInsertedWaitEvent.
     */
    private byte[] _pin;
    /**
     * Null until enrollment or the no-key exchange sets it; while it is null, authentication
     * requests take the error path.
     */
    private byte[] _sessionKey;
    private final Object _pinInsertedWaitEvent = new Object();
    private final Context _context;
    private AuthenticateSettings _settings;
    private SignificantMotionManager _significantMotionManager;
    private SecureDataStore _secureDataStore;
    /**
     * Throttling state for connectionMonitor: the retry count and the reference time of the
     * current one-second window.
     */
    private int _connectionRetryCount = 0;
    private long _connectionLastErrorTime = 0;

    /**
     * The Bluetooth connection is not created here but in run, so closeConnection called before
     * run finds _btConnection null.
     */
    public ConnectionListener (Context context) {
        MfaLog.i("ConnectionListener: new");
        _context = context;
        _connectionMessenger = new ConnectionMessenger(context.getResources());
       _settings = new AuthenticateSettings(_context);
      _secureDataStore = new SecureDataStore(_context);
        _significantMotionManager = new SignificantMotionManager((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }


    @Override
    public void run() {
        MfaLog.i("ConnectionListener: run");
        _btConnection = new BtConnection(_context, _connectionMessenger);

        // Returns before registering anything, so there is nothing to unregister on this path.
        if (!_btConnection.isBluetoothAvailable()) {
            MfaLog.i("ConnectionListener: Bluetooth is NOT available");
            _connectionMessenger.displayMessage(R.string.connection_nobluetooth);
            return;
        }

        _btConnection.registerEvents();
        // Registered before the loop so GetLastSignificantEvent has motion data by the time RSSI
        // replies are built.
        _significantMotionManager.RegisterSignificantMotionListener();
        while(!_terminate) {
            try {
                /* manage connection retries */
                if (connectionMonitor()) {
                    MfaLog.e("ConnectionListener: connectionMonitor failed - terminating the app");
                    _connectionMessenger.sendFatalError();
                    _terminate = true;
                    break;
                }

                /* accept a bluetooth connection */
                if (!_btConnection.waitForBluetoothConnection()) continue;
                BufferView btMessage = _btConnection.receiveFromClient();
                // The message is tried as signed first; only when that fails is it parsed as an
                // unsigned general message.
                BtSignedMessage btSignedMessage = new BtSignedMessage(btMessage);
                if (btSignedMessage.isValid()) {
                    if (_settings.getIsEnrolled())  {
                        // get access to the general message wrapped in the signed message
                        BtGeneralMessage btGeneralMessage = new BtGeneralMessage(btSignedMessage.data());
                        if (btGeneralMessage.isValid()) {
                            btGeneralMessage.checkSpecVersionSupport();
                            handleAuthenticate(btSignedMessage, btGeneralMessage);
                        }
                    }
                    else {
                        // A signed message while not enrolled ends the loop and reports the peer's
                        // name as not enrolled.
                        _terminate = true;
                        _connectionMessenger.sendNotEnrolled(_btConnection.remoteDeviceName());
                    }
                }
                else {
                    BtGeneralMessage btGeneralMessage = new BtGeneralMessage(btMessage);
                    // Enrollment needs an unsigned, valid begin-enrollment message and a device
                    // that is not enrolled. Anything else closes the link so the next pass listens
                    // again.
                    if (btGeneralMessage.isValid() && btGeneralMessage.messageId() == BtMessages.BtMessageId.MSGTYPE_BEGIN_ENROLLMENT && !_settings.getIsEnrolled()) {
                        handleEnroll(btGeneralMessage);
                    }
                    else {
                        MfaLog.i("ConnectionListener: Not expecting an enroll message and/or invalid enroll message");
                        _btConnection.closeConnection();
                    }
                }
            }
            catch (ApplicationUpgradeException e) {
                // Both upgrade exceptions leave the loop for the cleanup after it, and the
                // messenger is told which upgrade is needed.
                _connectionMessenger.sendApplicationUpgradeMessage();
                break;
            }
            catch (EngineUpgradeException e) {
                _connectionMessenger.sendEngineUpgradeMessage();
                break;
            }
            catch (IOException e) {
                MfaLog.e("ConnectionListener:run IOException=" + e.getMessage());
                // Read or write failures drop only the current link; the loop then listens again
                // unless _terminate is set.
                _btConnection.closeConnection();
            }
        }

        MfaLog.i("Disconnecting authentication connection");
        _btConnection.unregisterEvents();
        // Called on this thread, closeConnection skips its join and just closes the link.
        closeConnection();
    }

    /**
     * The reference time is only reset when more than 1000 ms have passed since it, and the count
     * is zeroed then. Any call inside that window sleeps 800 ms and increments the count. For
     * example, calls at T and T+10 give count 1 and an 800 ms sleep. The method returns true, a
     * fatal condition, once the count exceeds 10.
     */
    private boolean connectionMonitor() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - _connectionLastErrorTime;
        if (_connectionLastErrorTime == 0 || elapsedTime > 1000) {
            /* the last loop attempt was more than 1000ms ago; so reset the retry counter */
            _connectionRetryCount = 0;
            _connectionLastErrorTime = currentTime;
            return false;
        }

        /* this is a quick repeat event; increment the count */
        try {
            long sleepTime = 800;
            MfaLog.i("ConnectionListener.connectionMonitor: sleep to slowdown retries sleep=" + sleepTime);
            ++_connectionRetryCount;
            Thread.sleep(sleepTime);
        }
        catch (InterruptedException ignored) { }

        return (_connectionRetryCount > 10);
    }

    public void setHandler(Handler handler) {
        // Ignored when the messenger is null; otherwise later UI messages go through the given
        // handler.
        if (_connectionMessenger != null)
            _connectionMessenger.setHandler(handler);
    }

    /**
     * Sends the public key response built from the PIN and salt, reads the client's PIN response
     * on a helper thread, and derives the session key from it. A missing or empty response throws
     * EnrollmentException.
     */
    private byte[] establishSessionKey(byte[] pin, BufferView salt) throws EnrollmentException, IOException {
        TrustEstablishmentManager trustManager = new TrustEstablishmentManager(_btConnection, _secureDataStore);
        // ------------------------------------------------
        // Send the android public key response
        // ------------------------------------------------
        trustManager.sendAndroidPublicKeyResponse(pin, salt);

        MfaLog.i("establishTrust: Waiting for PIN response");

        // ------------------------------------------------
        // Start the background thread to read the PIN response
        // and wait for it at most 8 seconds
        // ------------------------------------------------
        PinResponseReader pinResponseReader = new PinResponseReader(_btConnection);
        Thread pinResponseReaderThread = new Thread(pinResponseReader);
        try {
            pinResponseReaderThread.start();
            // Waits at most 8 seconds; join returns then whether or not the reader has finished,
            // and the buffer is checked either way.
            pinResponseReaderThread.join(8 * 1000);
        }
        catch (InterruptedException ignored) {
            // If this thread is interrupted while waiting, the reader thread is interrupted too.
            pinResponseReaderThread.interrupt();
        }

        // ------------------------------------------------
        // Read the PIN response from bluetooth connection
        // and establish the session key from it
        // ------------------------------------------------
        BufferView pinResponse = pinResponseReader.getBuffer();
        if (pinResponse == null || pinResponse.size() == 0) {
            MfaLog.e("ConnectionListener::establishTrust:  Did not receive pin response");
            throw new EnrollmentException("establishTrust: Did not receive pin response");
        }

        // ------------------------------------------------
        // PIN response was received in the background thread above
        // ------------------------------------------------
        return trustManager.establishSessionKey(pinResponse);
    }

    // -------------------------------------------------------------------------
    // message handlers
    // -------------------------------------------------------------------------
    private void handleEnroll(BtGeneralMessage btGeneralMessage) throws IOException {
        // Every failure after the salt step reports through enrollFailed, except a PIN timeout,
        // which only sends UI_PIN_TIMEOUT. On success the device is marked enrolled under the
        // peer's name, so later messages must be signed.
        MfaLog.d("handleEnroll");
        _connectionMessenger.displayMessage(R.string.activity_main_startingenrollmentmode);
        // Cleared first so a failed enrollment leaves no older key in use.
        _sessionKey = null;
        try {
            _connectionMessenger.displayMessage(R.string.activity_main_waitingforenrollment);
            BufferView salt = receiveSaltMessage(btGeneralMessage);
            if (salt == null) {
                MfaLog.e("ConnectionListener.handleEnroll salt=null");
                enrollFailed();
                return;
            }

            byte[] pin = readPin();
            if (pin == null) {
                MfaLog.e("ConnectionListener.handleEnroll readPin=null");
                _connectionMessenger.sendStringToUI(ConnectionMessenger.MessageId.UI_PIN_TIMEOUT, R.string.pin_entry_timeout);
                // Returns to the run loop with the link still open.
                return;
            }
            _sessionKey = establishSessionKey(pin, salt);
            if (_sessionKey == null) {
                MfaLog.e("ConnectionListener.handleEnroll establishSessionKey=null");
                enrollFailed();
                return;
            }

            _settings.setIsEnrolled(true, _btConnection.remoteDeviceName());
            _connectionMessenger.trustEstablished();
            MfaLog.i("ConnectionListener.handleEnroll: Trust Established:  isEnrolled = true");
        }
        catch (EnrollmentException e) {
            MfaLog.e("ConnectionListener.handleEnroll EnrollmentException=" + e.getMessage());
            enrollFailed();
        }
    }

    /**
     * Only notifies the UI (toast, PIN error, status and connectionClosed); the Bluetooth link
     * itself is left to the run loop.
     */
    private void enrollFailed() {
        _connectionMessenger.sendStringToUI(ConnectionMessenger.MessageId.UI_MSG_TOAST, R.string.activity_main_failedtrust);
        _connectionMessenger.sendStringToUI(ConnectionMessenger.MessageId.UI_PIN_ERROR, R.string.activity_main_pindoesnotmatch);
        _connectionMessenger.displayMessage(R.string.activity_main_couldnotconnect);
        _connectionMessenger.connectionClosed();
    }

    private void handleAuthenticate(BtSignedMessage btSignedMessage, BtGeneralMessage btGeneralMessage) throws IOException {
        // The nonce from the request is echoed in the reply. A missing nonce or session key goes
        // to handleAuthenticateError. A message that fails verification with the current key gets
        // no reply at all.
        MfaLog.d("ConnectionListener.handleAuthenticate");
        GetRssiRequestMessage rssiRequest = new GetRssiRequestMessage(btGeneralMessage.dataBuffer());
        byte[] ncur = rssiRequest.ncur();
        if (ncur == null || _sessionKey == null) {
            handleAuthenticateError(ncur);
            return;
        }

        if (btSignedMessage.isVerified(_sessionKey)) {
            MfaLog.i("sendRssiResponseMessage");
            int motionEvent = _significantMotionManager.GetLastSignificantEvent();
            GetRssiResponseMessage rssiResponse = new GetRssiResponseMessage(motionEvent, ncur);
            // The reply carries the last significant-motion event and is signed with the session
            // key.
            _btConnection.sendToClient(rssiResponse.getSignedBuffer(_sessionKey));
        }
    }

    private void handleAuthenticateError(byte[] ncur) {
        // Any exception in either branch closes the link, so the run loop starts listening again.
        try {
            if (ncur == null) {
                /* slow down retries when an invalid RSSI request is received */
                long sleepTime = 2000;
                MfaLog.i("handleAuthenticateError: sleep to slowdown retries sleep=" + sleepTime);
                Thread.sleep(sleepTime);
            }
            else {
                /* no session key: tell the client, then do a trust establishment */
                MfaLog.i("handleAuthenticateError: sendNoKeyMessage");
                // With a nonce but no key, the client gets a no-key reply. Its next message is
                // read directly here and used to establish a fresh session key.
                sendNoKeyMessage(ncur);

                /* then establish the session key from the client's reply */
                BufferView buffer = _btConnection.receiveFromClient();
                TrustEstablishmentManager trustManager = new TrustEstablishmentManager(_btConnection, _secureDataStore);
                _sessionKey = trustManager.establishSessionKey(buffer);
            }
        }
        catch(Exception e) {
            MfaLog.i("handleAuthenticateError: Exception=" + e.getMessage());
            _btConnection.closeConnection();
        }
    }

    private void sendNoKeyMessage(byte[] ncur) throws IOException {
        // The reply cannot be signed because there is no session key, so the unsigned message is
        // sent.
        if (ncur == null) throw new IOException("sendNoKeyMessage: _ncur == null");
        GetRssiNoKeyResponse noKeyResponse = new GetRssiNoKeyResponse(ncur);
        MfaLog.d("Send NO KEY message to client");
        _btConnection.sendToClient(noKeyResponse.getBtMessage());
    }

    public void closeConnection() {
        // Setting _terminate and then closing the link makes a blocked accept or read in run
        // throw. run catches that and leaves the loop on its next check.
        MfaLog.i("ConnectionListener: closeConnection");
        _terminate = true;
        if (_btConnection != null)
            _btConnection.closeConnection();
        try {
            // Waits up to 2 s for run to finish, and returns earlier if it ends. run itself does not wait.
            if (Thread.currentThread() != this)
                this.join(2000);
        } catch (InterruptedException e) {
            MfaLog.i("AuthenticationService: connectionListener.closeConnection: timeout Exception=" + e.getMessage());
        }
    }

    public void setPin(byte[] pin) {
        // pin must be non-null. This wakes a waiting readPin. A PIN set when readPin is not
        // waiting is discarded, because readPin clears _pin before it waits.
        synchronized (_pinInsertedWaitEvent) {
            MfaLog.i("ConnectionListener: setPin length=" + pin.length);
            _pin = pin;
            _pinInsertedWaitEvent.notify();
        }
    }

    /**
     * Send the PIN to the screen and wait for a pin to be inserted
     * @return the pin value
     */
    private byte[] readPin () {
        // Asks the UI to show the PIN, then waits up to 45 seconds for setPin.
        MfaLog.i("readPin: Trust established - showing PIN");
        _connectionMessenger.sendShowPinMessageToUI();
        MfaLog.i("readPin: Waiting for wait pin event");
        // Returns _pin as it stands after the wait: null if setPin was not called during it.
        synchronized(_pinInsertedWaitEvent){
            _pin = null;
            try{
                _pinInsertedWaitEvent.wait(45 * 1000);
            }
            catch (InterruptedException e){
                MfaLog.e("readPin: error=" + e.getMessage());
            }
        }
        return _pin;
    }

    // -------------------------------------------------------------------
    // message routines - PUBLIC
    // -------------------------------------------------------------------
    public BufferView receiveSaltMessage(BtGeneralMessage btGeneralMessage) {
        // Parses the begin-enrollment payload and returns its salt. Any parse failure returns
        // null, which handleEnroll turns into enrollFailed.
        MfaLog.i("TrustEstablishmentManager.receiveSaltMessage");
        BufferView salt;
        try {
            BeginEnrollmentMessage beginEnrollmentMsg = new BeginEnrollmentMessage(btGeneralMessage.dataBuffer());
            _connectionMessenger.displayMessage(R.string.activity_main_enrollmentmessagereceived);
            salt = beginEnrollmentMsg.salt();
        }
        catch(Exception e) {
            MfaLog.i("receiveSaltMessage invalid message from " + _btConnection.remoteDeviceName() + " Exception=" + e.getMessage());
            salt = null;
        }
        return salt;
    }
}

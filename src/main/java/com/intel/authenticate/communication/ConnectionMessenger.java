/*
 * Passes connection, PIN and enrollment events to a UI Handler as Android Messages whose what
 * field is the MessageId's integer value. A Message can also carry one string in its data Bundle,
 * under "message" or "device_name". The public methods look up string resources and pick the
 * message type, then route through sendMessage. sendMessage and setHandler both lock on this
 * instance, so the handler can be swapped at any time. Messages sent while no handler is set are
 * dropped silently.
 */
package com.intel.authenticate.communication;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.intel.authenticate.utils.MfaLog;

public class ConnectionMessenger {
    private Handler _handler;
    private Resources _resources;

    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_DEVICE_NAME = "device_name";

    /**
     * The integer values follow declaration order, so fromInt, which indexes values(), maps a
     * received Message.what back to its constant. For example, 4 gives UI_MSG_SHOW_PIN. An index
     * outside 0..13 throws ArrayIndexOutOfBoundsException.
     */
    public enum MessageId {
        UI_MSG_CONNECTION_OPEN(0),
        UI_MSG_CONNECTION_CLOSED(1),
        UI_MSG_WRITE_ON_SCREEN(2),
        UI_MSG_TOAST(3),
        UI_MSG_SHOW_PIN(4),
        UI_PIN_ERROR(5),
        UI_MSG_UPGRADE_APPLICATION(6),
        UI_MSG_UPGRADE_ENGINE(7),
        UI_PIN_TIMEOUT(8),
        UI_MSG_TRUST_ESTABLISHED(9),
        UI_MSG_SCAN_MODE_CHANGED(10),
        UI_MSG_NOT_ENROLLED(11),
        UI_MSG_BLUETOOTH_NOT_ENABLED(12),
        UI_MSG_FATAL_ERROR(13);
        private int _Value;
        MessageId(int value) { _Value = value; }
        public int messageId() {
            return _Value;
        }
        /**
         * Cached because values() returns a new array on every call.
         */
        private static MessageId[] values = null;
        public static MessageId fromInt(int i) {
            if (values == null) {
                values = MessageId.values();
            }
            return values[i];
        }
    }

    public ConnectionMessenger(Resources resources) {
        _resources = resources;
    }

    public void setHandler(Handler handler) {
        // Uses the same lock as sendMessage, so a send in progress always completes against one
        // handler.
        synchronized (this) {
            _handler = handler;
        }
    }

    private Resources getResources() {
        return _resources;
    }

    public void displayMessage(int resourceId) {
        displayMessage(resourceId, null);
    }

    public void displayMessage(int resourceId, String msg) {
        // With a non-null msg, the resource string is used as a format string with msg as its only
        // argument.
        String stringToDisplay = msg == null ? getResources().getString(resourceId) : getResources().getString(resourceId, msg);
        sendStringToUI(MessageId.UI_MSG_WRITE_ON_SCREEN, stringToDisplay);
    }

    private void sendMessage(MessageId messageId){
        sendMessage(messageId, null, null);
    }

    private void sendMessage(MessageId messageId, String bundleId, String msg) {
        synchronized (this) {
            // With no handler set, the message is neither logged nor queued.
            if (_handler == null) {
                return;
            }
            String logMsg = "ConnectionMessenger sendMessage messageId=" + messageId;
            if (msg != null) {
                logMsg += " msg=" + msg;
            }
            MfaLog.i(logMsg);
            Message message = _handler.obtainMessage(messageId.messageId());
            Bundle bundle = new Bundle();
            // Every message gets a Bundle. The string is stored under bundleId only when msg is
            // non-null, so a null device name yields an empty Bundle.
            message.setData(bundle);
            if (msg != null) {
                bundle.putString(bundleId, msg);
            }
            _handler.sendMessage(message);
        }
    }

    /**
     * The resource is resolved before dispatch, even for ids that sendStringToUI only logs.
     */
    public void sendStringToUI(MessageId messageId, int resourceId) {
        sendStringToUI(messageId, getResources().getString(resourceId));
    }

    /**
     * Only TOAST and WRITE_ON_SCREEN deliver the string. PIN_ERROR and PIN_TIMEOUT are sent
     * without text. Any other id is only logged, so sendStringToUI(UI_MSG_SHOW_PIN, id) reaches no
     * handler.
     */
    private void sendStringToUI(MessageId messageId, String msg) {
        switch (messageId) {
            case UI_MSG_TOAST://message to be converted to toast locally in Android
            case UI_MSG_WRITE_ON_SCREEN://message to be log locally in Android
                sendMessage(messageId, BUNDLE_MESSAGE, msg);
                break;
            case UI_PIN_ERROR:
            case UI_PIN_TIMEOUT:
                sendMessage(messageId);
                break;
            default:
                MfaLog.i("ConnectionMessenger sendStringToUI messageId=" + messageId);
                break;
        }
    }

    public void sendApplicationUpgradeMessage() {
        sendMessage(MessageId.UI_MSG_UPGRADE_APPLICATION);
    }

    public void sendEngineUpgradeMessage() {
        sendMessage(MessageId.UI_MSG_UPGRADE_ENGINE);
    }

    public void sendFatalError() {
        sendMessage(MessageId.UI_MSG_FATAL_ERROR);
    }

    public void sendNotEnrolled(String deviceName) {
        sendMessage(MessageId.UI_MSG_NOT_ENROLLED, BUNDLE_DEVICE_NAME, deviceName);
    }

    /**
     * The receiver reads the name from the data Bundle under BUNDLE_DEVICE_NAME.
     */
    public void connectionOpen(String deviceName) {
        sendMessage(MessageId.UI_MSG_CONNECTION_OPEN, BUNDLE_DEVICE_NAME, deviceName);
    }

    public void connectionClosed() {
        sendMessage(MessageId.UI_MSG_CONNECTION_CLOSED);
    }

    public void sendShowPinMessageToUI() {
        sendMessage(MessageId.UI_MSG_SHOW_PIN);
    }

    public void sendScanModeChanged() {
        sendMessage(MessageId.UI_MSG_SCAN_MODE_CHANGED);
    }

    public void trustEstablished() {
        sendMessage(MessageId.UI_MSG_TRUST_ESTABLISHED);
    }

    public void bluetoothNotEnabled() {
        sendMessage(MessageId.UI_MSG_BLUETOOTH_NOT_ENABLED);
    }

}

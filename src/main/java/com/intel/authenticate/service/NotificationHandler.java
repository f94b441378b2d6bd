package com.intel.authenticate.service;

import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.intel.auth13217.R;
import com.intel.authenticate.communication.ConnectionMessenger.MessageId;
import com.intel.authenticate.utils.MfaLog;

//*****************************************************************************
/**
 * Handles messages from the connection listener.
 */
class NotificationHandler extends Handler {
    private AuthenticationService _authenticationService;
    private ResultReceiver _resultReceiver;

    //*****************************************************************************
    public NotificationHandler(AuthenticationService authenticationService, ResultReceiver resultReceiver) {
        _authenticationService = authenticationService;
        _resultReceiver = resultReceiver;
    }

    //*****************************************************************************
    /**
     * Send the message id to the result receiver, if there is one.
     */
    private void sendResultReceiver(MessageId messageId) {
        if (_resultReceiver != null) {
            _resultReceiver.send(messageId.messageId(), null);
        }
    }

    //*****************************************************************************
    /**
     * Handles all the messages received by this service.
     */
    public void handleMessage(Message message) {
        MessageId messageId = MessageId.fromInt(message.what);
        MfaLog.i("NotificationHandler handleMessage what=" + messageId + " msg=" + message.toString());
        switch (messageId) {
            // Text messages and version problems are shown as notifications. Other messages are passed on to the result receiver.
            case UI_MSG_WRITE_ON_SCREEN:
                String notificationMessage = message.getData().getString("message");
                _authenticationService.sendNotification(notificationMessage);
                break;

            case UI_MSG_UPGRADE_APPLICATION:
                _authenticationService.sendNotification(R.string.mobile_version_not_supported);
                sendResultReceiver(messageId);
                break;

            case UI_MSG_UPGRADE_ENGINE:
                // The engine version is not supported.
                _authenticationService.sendNotification(R.string.engine_version_not_supported);
                sendResultReceiver(messageId);
                break;

            default:
                sendResultReceiver(messageId);
                break;
        }
    }
}

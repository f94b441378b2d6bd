package com.intel.authenticate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.intel.auth13217.R;
import com.intel.authenticate.activity.ActivityLauncher;
import com.intel.authenticate.communication.ConnectionListener;
import com.intel.authenticate.utils.MfaLog;

//*****************************************************************************
/**
 * This service runs the connection listener and shows notifications for the
 * messages it receives.
 */
public class AuthenticationService extends JobIntentService {

    private ConnectionListener _connectionListener;

    private final int NOTIFICATION_ID = 23;

    //*****************************************************************************
    // When the service is created, create a notification channel for Android O
    // and start the connection listener.
    //*****************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();

        MfaLog.i("AuthenticationService.onCreate - Creating service");

        createNotificationChannel();

        _connectionListener = new ConnectionListener(this);
        _connectionListener.start();
    }

    //*****************************************************************************
    // The service is running.
    //*****************************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MfaLog.i("**************** Authentication service start  ****************************************");
        Bundle extras = intent != null ? intent.getExtras() : null;
        ResultReceiver receiver = null;
        if (extras != null)
            receiver = intent.getParcelableExtra("receiver");

        // Create the handler for this service and set it for receiving messages.
        NotificationHandler notificationHandler = new NotificationHandler(this, receiver);
        _connectionListener.setHandler(notificationHandler);

        MfaLog.i("Authentication service start complete");
        return Service.START_STICKY;
    }

    //*****************************************************************************
    // Close all connections.
    //*****************************************************************************
    @Override
    public void onDestroy() {
        MfaLog.i("======================== AuthenticationService onDestroy ===================================");
        if (_connectionListener != null) {
            _connectionListener.closeConnection();
            _connectionListener = null;
        }
        super.onDestroy();
    }

    //*****************************************************************************
    /**
     * Sends a notification with the string of the given resource id.
     *
     * @param messageId message id of string to be displayed
     */
    public void sendNotification(int messageId) {
        String message = getResources().getString(messageId);
        sendNotification(message);
    }

    //*****************************************************************************
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(getString(R.string.notification_channel_id),
                                            getString(R.string.notification_channel_name),
                                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.notification_channel_description));
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, getString(R.string.notification_channel_id));
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    //*****************************************************************************
    /**
     * Send Notification
     * <p>
     * This method creates a notification message to be sent to the users device. Touching
     * the notification starts the application.
     *
     * @param message - Message to be displayed on the screen
     */
    public void sendNotification(String message) {
        MfaLog.i("sendNotification=" + message);

        // When the user clicks on the notification message it will bring up the application
        Intent launchAppIntent = new Intent(this, ActivityLauncher.class);

        PendingIntent result = PendingIntent.getActivity(this, 0, launchAppIntent, 0);

        // Android O and later need the notification channel id
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                       ? new Notification.Builder(this, getString(R.string.notification_channel_id))
                                       : new Notification.Builder(this);

        Notification notification =
                builder.setContentText(message)
                        .setTicker(getResources().getString(R.string.notification_ticker))
                        .setSmallIcon(R.drawable.iptwmfa_icon)
                        .setContentIntent(result)
                        .setNumber(0)
                        .build();

        // Send the notification information through the notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    //*****************************************************************************
    public static void enqueueWork(Context context, Intent workIntent) {
        MfaLog.i("AuthenticationService.enqueueWork");
        enqueueWork(context, AuthenticationService.class, 1000, workIntent);
    }

    //*****************************************************************************
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MfaLog.i("AuthenticationService.onHandleWork");
        Intent startServiceIntent = new Intent(this, AuthenticationService.class);
        // The work's extras, such as the result receiver, go on to onStartCommand.
        startServiceIntent.putExtras(intent);
        startService(startServiceIntent);
    }
}

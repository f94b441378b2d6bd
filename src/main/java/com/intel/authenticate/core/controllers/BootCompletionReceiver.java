/*
 * Starts AuthenticationService after the device finishes booting, choosing the start call by
 * Android API level.
 */
package com.intel.authenticate.core.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.intel.authenticate.service.AuthenticationService;
import com.intel.authenticate.utils.MfaLog;

/**
 * This class is used to react when the device is restarted.
 * It then requests for the AuthenticationService to be started.
 */
public class BootCompletionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MfaLog.i("BootCompletionReceiver.onReceive");
        // Other broadcast actions are logged and then ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent intentStartedAtBoot = new Intent(context, AuthenticationService.class);
            // On API 26 (Oreo) and later, the service is started through
            // AuthenticationService.enqueueWork. Older versions call startService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MfaLog.i("BootCompletionReceiver.onReceive enqueueWork");
                AuthenticationService.enqueueWork(context, intentStartedAtBoot);
            }
            else {
                MfaLog.i("BootCompletionReceiver.onReceive startService");
                context.startService(intentStartedAtBoot);
            }
        }
    }
}

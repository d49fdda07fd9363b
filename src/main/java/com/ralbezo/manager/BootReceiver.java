/*
 * Starts MonitoringService for any broadcast that reaches this receiver, because the intent's
 * action is never checked.
 */
package com.ralbezo.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // After boot, start the watchdog in the foreground.
        Intent service = new Intent(context, MonitoringService.class);
        // From API 26 a service started from the background must be a foreground start, or the
        // call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}

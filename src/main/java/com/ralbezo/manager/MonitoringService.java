/*
 * Keeps a foreground service alive that, every 15 seconds on a background thread, asks a content
 * provider whether reopening is enabled and, if so, checks through a root shell whether the
 * playback app's activity is in front and relaunches it with "am start" when it is not. onCreate
 * sets up the notification, check thread and loop in that order. The runnable that posts itself
 * and the handler on the check thread are shared by onCreate, onTaskRemoved and onDestroy, which
 * start, restart and stop the loop.
 */
package com.ralbezo.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MonitoringService extends Service {
    private static final String CHANNEL_ID = "monitor_service_channel";
    /**
     * Measured from the end of one check to the start of the next, so the gap between checks is
     * this plus however long the shell commands take.
     */
    private static final long CHECK_INTERVAL = 15000L; // 15 seconds
    private final HandlerThread checkThread = new HandlerThread("MonitorCheck");
    private Handler handler;
    private Runnable checkPlaybackApp;
    private static final String PLAYBACK_APP_PACKAGE = "com.example.ralbezo";


    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the notification is posted to this channel, so the channel must
        // exist before startForeground uses it.
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, createNotification());
        }
        // Each check waits on a root shell, so checks run on their own thread, not the main one.
        checkThread.start();
        // getLooper returns null until the thread is started, so this must follow start().
        handler = new Handler(checkThread.getLooper());
        startPeriodicAppStatusCheck();
    }

    /**
     * If the system kills the process, it recreates the service and redelivers the last intent,
     * and onCreate then starts a fresh loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service will stay running
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the check thread stops a running check from posting itself again after destroy.
        handler.removeCallbacks(checkPlaybackApp);
        // Passing null clears every pending post on this handler, including the restart posted by
        // onTaskRemoved.
        handler.removeCallbacksAndMessages( null );
        checkThread.quit();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // The service keeps running once the task is removed, so the check loop starts again, on
        // the check thread so that a check in progress cannot leave a second loop behind.
        handler.post(() -> {
            handler.removeCallbacksAndMessages( null );
            startPeriodicAppStatusCheck();
        });
    }

    /**
     * Scans dumpsys output line by line and returns true on the first matching line. It returns
     * false when no line matches or when the shell cannot be run, because the IOException is only
     * logged.
     */
    public boolean isMainActivityRunning(String mainActivityClassName) {
        Process process = null;
        BufferedReader bufferedReader = null;

        try {
            process = Runtime.getRuntime().exec("su 0 dumpsys activity activities");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // The first test uses the package constant rather than the argument, so any resumed
            // activity of that package counts as running.
            while ((line = bufferedReader.readLine()) != null) {
                // In modern Android, look for topResumedActivity
                if (line.contains("topResumedActivity") && line.contains(PLAYBACK_APP_PACKAGE)) {
                    Log.d( "MonitorService", "true returned" );
                    return true;
                }
                // Fallback: match the activity class on a realActivity line
                String currentClassName = line.replace("/", "");
                // Removing slashes turns the short form "com.example.ralbezo/.MainActivity" into
                // "com.example.ralbezo.MainActivity", so it matches the full class name.
                if (currentClassName.contains(mainActivityClassName) && line.contains("realActivity")) {
                    Log.d( "MonitorService", "true returned" );
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // On an early return, destroy ends dumpsys before its output has all been read.
            if (process != null) {
                process.destroy();
            }
        }

        Log.d( "MonitorService", "false returned" );

        return false;
    }


    /**
     * Blocks the check thread until am exits. Any failure, including interruption, is only logged,
     * and the loop carries on.
     */
    private void startAppUsingAmCommand(String packageName, String activityName) {
        try {
            // Execute am start command
            Process process = Runtime.getRuntime().exec("su 0 am start -n com.example.ralbezo/.MainActivity");

            // Wait for the process to complete
            process.waitFor();
            process.destroy();
            Log.d("MonitorService", "Started app via am command");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Monitoring Service",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        Log.d("MonitorService", "Creating monitor notification");
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Monitoring Playback App")
                .setContentText("Ensuring playback app stays running")
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Each call builds a new runnable and replaces the field, so removeCallbacks in onDestroy only
     * targets the latest one. The first check runs one interval after the call, not at once.
     */
    public void startPeriodicAppStatusCheck() {
        checkPlaybackApp = new Runnable() {
            @Override
            public void run() {
                boolean isReopenAppEnabled = runQuery();
                if(isReopenAppEnabled) {
                    if (!isMainActivityRunning("com.example.ralbezo.MainActivity")) {
                        startAppUsingAmCommand("com.example.ralbezo", "com.example.ralbezo.MainActivity");
                        Log.d("MonitorService", "Playback App is not running");
                    } else {
                        Log.d("MonitorService", "Playback App is running");
                    }
                } else {
                    Log.d("MonitorService", "Playback App is running");
                }
                // Reposting at the end, after the blocking shell work, keeps a single check in
                // flight on the thread.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        handler.postDelayed(checkPlaybackApp, CHECK_INTERVAL);
    }

    /**
     * Reads the first column of the first row the provider returns. Any other exception from the
     * query is not caught and reaches the runnable.
     */
    public boolean runQuery() {
        // 1. Build the URI
        // Format: content://AUTHORITY/TABLE
        Uri contentUri = Uri.parse("content://com.example.ralbezo.preferencesprovider/ReOpenApp");

        // 2. Query the Provider
        try (Cursor cursor = getContentResolver().query(
                contentUri,
                null, // Projection (null returns all columns)
                null, // Selection (WHERE clause)
                null, // SelectionArgs
                null  // SortOrder
        )) {
            // 3. Parse the Result
            if (cursor != null && cursor.moveToFirst()) {
                // Read the value from the first column
                int reopen_app = cursor.getInt(0);
                // Only exactly 1 enables reopening; for example 0 or 2 both give false and skip
                // the activity check.
                boolean isReopenAppEnabled = (reopen_app == 1);
                Log.d("MonitorApp", "isReopenAppEnabled: " + isReopenAppEnabled);
                return isReopenAppEnabled;
            } else {
                Log.e("MonitorApp", "Failed to read from provider");
                // An absent cursor or an empty result is treated as enabled, so the watchdog still
                // relaunches the app when the provider cannot answer.
                return true;
            }
        } catch (SecurityException e) {
            Log.e("MonitorApp", "Permission denied! Does the provider app exist?", e);
            return true;
        }
    }
}

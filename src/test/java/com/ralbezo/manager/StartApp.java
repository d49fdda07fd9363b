/*
 * Runs the whole boot-to-monitoring flow once as a manual launcher rather than a checked test. It
 * stores ReOpenApp, sends the boot broadcast, and starts the service from the intent BootReceiver
 * produced. It then prints the notification and runs one virtual minute of checks.
 */
package com.ralbezo.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.example.ralbezo.PreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/** Starts the app on Robolectric, its host here: mvn test -Dtest=StartApp -DreOpenApp=1 (or 0). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Sends Log output to the console so the service's logging is visible.
        ShadowLog.stream = System.out;
        new File(System.getenv("ACTIVITY_RECORD")).delete();
        ContentValues values = new ContentValues();
        // Falls back to 1 when the reOpenApp property is missing or not a number.
        values.put("ReOpenApp", Integer.getInteger("reOpenApp", 1));
        Robolectric.setupContentProvider(PreferencesProvider.class, "com.example.ralbezo.preferencesprovider").insert(null, values);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Building the service from the captured intent hands it the same intent the receiver
        // made; create runs before startCommand, as on a device.
        MonitoringService service = Robolectric.buildService(MonitoringService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        shadowOf(MonitoringServiceTest.checkLooper()).idleFor(Duration.ofMinutes(1));
    }
}

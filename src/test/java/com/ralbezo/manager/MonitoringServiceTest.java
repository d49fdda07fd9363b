/*
 * Robolectric tests for MonitoringService and its boot start. ReOpenApp is seeded through
 * PreferencesProvider, and launches are counted as lines in the file named by ACTIVITY_RECORD.
 * Periodic checks run on a looper thread named MonitorCheck, which the tests advance in virtual
 * time. Each test begins by deleting the record and ends by stopping every non-main looper, so no
 * check thread from an earlier test is left alive for checkLooper to find.
 */
package com.ralbezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.example.ralbezo.PreferencesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private static final String MAIN = "com.example.ralbezo.MainActivity";
    /**
     * Needs ACTIVITY_RECORD to be set, because new File(null) throws NullPointerException and
     * every test would then fail while being set up.
     */
    private final File record = new File(System.getenv("ACTIVITY_RECORD"));
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ContentProvider provider;

    @Before
    public void clearRecord() {
        // Deleting a missing file just returns false, so a record left over from an earlier run
        // cannot satisfy record.exists().
        record.delete();
    }

    @After
    public void quitCheckThreads() throws InterruptedException {
        // Joining waits for each quit thread to end, so it is no longer alive when the next test
        // searches the loopers.
        for (Looper checks : ShadowLooper.getAllLoopers()) {
            if (checks != Looper.getMainLooper()) {
                checks.quit();
                checks.getThread().join();
            }
        }
    }

    /**
     * Registers the provider at most once per test instance, since JUnit makes a new instance per
     * test; insert overwrites the stored value.
     */
    private void setReOpenApp(int value) {
        if (provider == null) {
            provider = Robolectric.setupContentProvider(PreferencesProvider.class, "com.example.ralbezo.preferencesprovider");
        }
        ContentValues values = new ContentValues();
        values.put("ReOpenApp", value);
        provider.insert(null, values);
    }

    /**
     * Package-private and static so StartApp can reuse it; it must be called after the service is
     * created, or no live MonitorCheck thread exists and it throws.
     */
    static Looper checkLooper() {
        for (Looper checks : ShadowLooper.getAllLoopers()) {
            if (checks.getThread().getName().equals("MonitorCheck") && checks.getThread().isAlive()) {
                return checks;
            }
        }
        throw new AssertionError("no check thread");
    }

    private static void amStart(String component) throws Exception {
        // Runs the command on the host, blocks until it exits, and ignores its exit code.
        Runtime.getRuntime().exec("su 0 am start -n " + component).waitFor();
    }

    @Test
    public void bootCompletedStartsMonitoringService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the queued main-looper work runs.
        looper.idle();
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void createPostsForegroundNotification() {
        MonitoringService service = Robolectric.setupService(MonitoringService.class);
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("Monitoring Playback App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ensuring playback app stays running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ic_notification", service.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("monitor_service_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, service.getSystemService(NotificationManager.class)
                .getNotificationChannel("monitor_service_channel").getImportance());
        // With a null intent the service still asks to be restarted with its last intent
        // redelivered.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(null, 0, 1));
        assertNull(service.onBind(null));
    }

    @Test
    public void runQueryReadsReOpenApp() {
        MonitoringService service = Robolectric.setupService(MonitoringService.class);
        // No value has been stored yet and the cursor is empty, so an unset ReOpenApp counts as
        // on; later only 1 does, and 0 and 2 do not.
        assertTrue(service.runQuery());
        setReOpenApp(0);
        assertFalse(service.runQuery());
        setReOpenApp(2);
        assertFalse(service.runQuery());
        setReOpenApp(1);
        assertTrue(service.runQuery());
    }

    @Test
    public void mainActivityRunningReadsDumpsys() throws Exception {
        MonitoringService service = Robolectric.setupService(MonitoringService.class);
        assertFalse(service.isMainActivityRunning(MAIN));
        amStart("com.example.ralbezo/.MainActivity");
        assertTrue(service.isMainActivityRunning(MAIN));
        amStart("com.example.other/.Launcher");
        // The activity must still count as running after another app's activity is started over
        // it.
        assertTrue(service.isMainActivityRunning(MAIN));
    }

    @Test
    public void loopReopensPlaybackApp() throws Exception {
        setReOpenApp(1);
        Robolectric.setupService(MonitoringService.class);
        ShadowLooper checks = shadowOf(checkLooper());
        // The first check falls exactly at 15000 ms: 14999 ms writes nothing, and 1 ms more writes
        // one line.
        checks.idleFor(Duration.ofMillis(14999));
        assertFalse(record.exists());
        checks.idleFor(Duration.ofMillis(1));
        assertEquals(1, Files.readAllLines(record.toPath()).size());
        checks.idleFor(Duration.ofSeconds(30));
        // Once the app is running, 30 s more of checks must not launch it a second time.
        assertEquals(1, Files.readAllLines(record.toPath()).size());
    }

    @Test
    public void loopLeavesAppWhenReopenOff() {
        setReOpenApp(0);
        Robolectric.setupService(MonitoringService.class);
        shadowOf(checkLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(record.exists());
    }

    @Test
    public void taskRemovedKeepsChecksAndDestroyDropsThem() throws Exception {
        setReOpenApp(1);
        MonitoringService service = Robolectric.setupService(MonitoringService.class);
        Looper checks = checkLooper();
        service.onTaskRemoved(null);
        shadowOf(checks).idleFor(Duration.ofSeconds(15));
        assertTrue(record.exists());
        service.onDestroy();
        // join(5000) returns even if the thread is still alive, so the next assertion decides
        // whether onDestroy stopped the check loop.
        checks.getThread().join(5000);
        assertFalse(checks.getThread().isAlive());
    }
}

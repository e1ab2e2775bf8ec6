package com.velravel.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.VibratorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RemindReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Registers todo t1 (due in 2 h, lead in 1 h 30) as the app does and lets the alarm of the given slot fire. */
    private void fireSlot(int slot) throws Exception {
        Todos.write(app, Todos.todo("t1", Todos.at(120)).put("remind_at", Todos.iso(Todos.at(90))));
        RemindSched.scheduleAll(app, RemindSched.readRemindables(app));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ScheduledAlarm a : alarms) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("slot", -1) == slot) a.operation.send();
        }
        ShadowLooper.idleMainLooper();
    }

    private long[] vibration() {
        return shadowOf(((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getPattern();
    }

    private String fireLog() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "remind_fire.log").toPath()), "UTF-8");
    }

    @Test
    public void dueAlarmPostsFullScreenReminderWakesAndLogs() throws Exception {
        fireSlot(0);
        Notification n = shadowOf(nm).getNotification(31000);
        assertEquals("velravel_remind_v2", n.getChannelId());
        assertEquals("\u592a\u521d \u00b7 \u5230\u70b9\u4e86", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text t1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.fullScreenIntent);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("t1", open.getStringExtra(RemindReceiver.EXTRA_TODO_ID));
        assertEquals(2, nm.getNotificationChannels().size());
        assertArrayEquals(new long[]{0, 400, 300, 400, 300, 400}, vibration());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(fireLog().endsWith(" slot=0 todo=t1 kind=due text=text t1\n"));
    }

    @Test
    public void leadAlarmBuzzesLightlyWithoutFullScreenOrWakeLock() throws Exception {
        fireSlot(1);
        Notification n = shadowOf(nm).getNotification(31001);
        assertEquals("velravel_remind_lead", n.getChannelId());
        assertNull(n.fullScreenIntent);
        assertArrayEquals(new long[]{0, 200}, vibration());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(fireLog().endsWith(" slot=1 todo=t1 kind=lead text=text t1\n"));
    }

    @Test
    public void intentWithoutTextIsDropped() {
        app.sendBroadcast(new Intent(app, RemindReceiver.class).putExtra(RemindReceiver.EXTRA_TODO_ID, "t1"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(new File(app.getFilesDir(), "remind_fire.log").exists());
    }
}

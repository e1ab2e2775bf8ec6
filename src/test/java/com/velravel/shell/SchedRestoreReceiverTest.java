package com.velravel.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SchedRestoreReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void bootUpdateAndClockChangeReRegisterAlarms() throws Exception {
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.TIME_SET"};
        for (int i = 0; i < actions.length; i++) {
            // a new due time each round, so each broadcast must register anew
            long due = Todos.at(120 + i), lead = Todos.at(90 + i);
            Todos.write(app, Todos.todo("t" + i, due).put("remind_at", Todos.iso(lead)));
            app.sendBroadcast(new Intent(actions[i]));
            ShadowLooper.idleMainLooper();

            List<Long> times = new ArrayList<>();
            for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
                times.add(a.triggerAtTime);
                assertEquals(RemindReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
            }
            times.sort(null);
            assertEquals(actions[i], List.of(lead, due), times);
        }
    }

    @Test
    public void otherActionRegistersNothing() throws Exception {
        Todos.write(app, Todos.todo("t1", Todos.at(60)));
        new SchedRestoreReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}

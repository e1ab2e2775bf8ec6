package com.velravel.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static String screen(MainActivity a) {
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void startRegistersAlarmsAndListsTodos() throws Exception {
        long late = Todos.at(90), soon = Todos.at(30);
        Todos.write(app, Todos.todo("t1", late), Todos.todo("t2", soon));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Todos.iso(soon) + "  text t2\n" + Todos.iso(late) + "  text t1\n", screen(a));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
    }

    @Test
    public void tappedReminderShowsItsTodoInRunningActivity() throws Exception {
        Todos.write(app, Todos.todo("t1", Todos.at(60)));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        c.newIntent(opened);
        assertTrue(screen(c.get()).startsWith("todo t1\n"));
    }
}

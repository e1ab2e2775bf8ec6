package com.velravel.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on this machine, with Robolectric standing in for Android:
 * mvn -q test -Dtest=Launch -Dtodos=FILE (see README). It does Android's part only and asserts nothing;
 * its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        String todos = System.getProperty("todos");
        if (todos == null) {
            System.out.println("Launch: give a todos.json with -Dtodos=FILE");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        File f = RemindSched.todosFile(app);
        f.getParentFile().mkdirs();
        Files.copy(Paths.get(todos), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // the launcher starts the main screen
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== screen\n" + MainActivityTest.screen(c.get()));

        // every alarm's time comes, in trigger order
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        Collections.sort(alarms);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (ScheduledAlarm a : alarms) {
            int slot = shadowOf(a.operation).getSavedIntent().getIntExtra("slot", 0);
            a.operation.send();
            ShadowLooper.idleMainLooper();
            last = shadowOf(nm).getNotification(31000 + slot);
            System.out.println("== alarm at " + new Date(a.triggerAtTime) + ": [" + last.getChannelId() + "] "
                + last.extras.getString(Notification.EXTRA_TITLE) + ": " + last.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // the user taps the last notification
        if (last != null) {
            last.contentIntent.send();
            c.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("== screen after the tap\n" + MainActivityTest.screen(c.get()));
        }

        File log = new File(app.getFilesDir(), "remind_fire.log");
        System.out.println("== remind_fire.log\n" + (log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : ""));
    }
}

package com.velravel.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindSchedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static List<String> ids(JSONArray remindables) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < remindables.length(); i++) ids.add(remindables.optJSONObject(i).optString("id"));
        return ids;
    }

    /** Each alarm as "slot kind todo@trigger", in slot order. */
    private List<String> scheduled() {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent in = shadowOf(a.operation).getSavedIntent();
            out.add(in.getIntExtra("slot", -1) + " " + in.getStringExtra(RemindReceiver.EXTRA_KIND) + " "
                + in.getStringExtra(RemindReceiver.EXTRA_TODO_ID) + "@" + a.triggerAtTime);
        }
        out.sort(null);
        return out;
    }

    @Test
    public void picksOpenCommittedTodosInWindowSortedByDue() throws Exception {
        long due = Todos.at(60);
        String spaced = Todos.iso(Todos.at(30)).replace('T', ' ') + ":00";
        SimpleDateFormat kolkata = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        kolkata.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        String zoned = kolkata.format(new Date(Todos.at(45))) + ":00+05:30";
        Todos.write(app,
            Todos.todo("late", Todos.at(6 * 24 * 60)).put("state", "caught"),
            Todos.todo("spaced", 0).put("due_at", spaced),
            Todos.todo("zoned", 0).put("due_at", zoned),
            Todos.todo("soon", due),
            Todos.todo("nostate", due).put("state", ""),
            Todos.todo("draft", due).put("state", "draft"),
            Todos.todo("done", due).put("done", true),
            Todos.todo("fired", due).put("remind_state", "fired"),
            Todos.todo("past", Todos.at(-5)),
            Todos.todo("far", Todos.at(8 * 24 * 60)),
            Todos.todo("dateonly", due).put("due_at", Todos.iso(due).substring(0, 10)),
            Todos.todo("bad", due).put("due_at", "2026-13-45T99:99"));
        JSONArray remindables = RemindSched.readRemindables(app);
        assertEquals(List.of("spaced", "zoned", "soon", "late"), ids(remindables));
        assertEquals(Todos.at(45), remindables.optJSONObject(1).optLong("due_ms"));
    }

    @Test
    public void keepsTheSixteenNearestAndGivesThemAllDueSlots() throws Exception {
        JSONObject[] todos = new JSONObject[20];
        long now = Todos.at(0);
        for (int i = 0; i < 20; i++) {
            long due = now + (200 - i) * 60000L;
            todos[i] = Todos.todo("t" + i, due).put("remind_at", Todos.iso(due - 600000));
        }
        Todos.write(app, todos);
        JSONArray remindables = RemindSched.readRemindables(app);
        assertEquals(16, remindables.length());
        assertEquals("t19", remindables.optJSONObject(0).optString("id"));
        assertEquals("t4", remindables.optJSONObject(15).optString("id"));
        assertEquals(16, RemindSched.scheduleAll(app, remindables));
        for (String a : scheduled()) assertEquals(a, "due", a.split(" ")[1]);
    }

    @Test
    public void leadOnlyBetweenNowAndDueAndWithinTwoHours() throws Exception {
        long due = Todos.at(180), lead = Todos.at(150), early = Todos.at(30);
        Todos.write(app,
            Todos.todo("a", due).put("remind_at", Todos.iso(lead).replace('T', ' ')),
            Todos.todo("b", due + 60000).put("remind_at", Todos.iso(Todos.at(-10))),
            Todos.todo("c", due + 120000).put("remind_at", Todos.iso(due + 180000)),
            Todos.todo("d", due + 180000).put("remind_at", Todos.iso(early)));
        JSONArray remindables = RemindSched.readRemindables(app);
        assertEquals(lead, remindables.optJSONObject(0).optLong("lead_ms"));
        assertEquals(-1, remindables.optJSONObject(1).optLong("lead_ms"));
        assertEquals(-1, remindables.optJSONObject(2).optLong("lead_ms"));
        assertEquals(early, remindables.optJSONObject(3).optLong("lead_ms"));

        // d's lead is 2 h 33 before due: kept above, but not registered
        RemindSched.scheduleAll(app, remindables);
        assertEquals(List.of("0 due a@" + due, "1 due b@" + (due + 60000), "2 due c@" + (due + 120000),
            "3 due d@" + (due + 180000), "4 lead a@" + lead), scheduled());
    }

    @Test
    public void secondRunReplacesAlarms() throws Exception {
        Todos.write(app, Todos.todo("a", Todos.at(60)), Todos.todo("b", Todos.at(90)));
        RemindSched.scheduleAll(app, RemindSched.readRemindables(app));
        RemindSched.scheduleAll(app, RemindSched.readRemindables(app));
        assertEquals(2, alarms.getScheduledAlarms().size());
        RemindSched.scheduleAll(app, new JSONArray());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}

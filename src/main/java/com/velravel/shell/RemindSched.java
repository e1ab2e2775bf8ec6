package com.velravel.shell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从已托付日程算出要注册的到点提醒，并把它们注册到 AlarmManager。
 *
 * 只选"将到点且在注册窗内"的已托付日程；已完成(done)、太远(>窗口)、remind_state=fired、
 * 已过去的都不选。
 */
final class RemindSched {
    private static final String SCHED_TAG = "velravel.sched";
    /** 注册窗口（毫秒）：只注册在这么近之内到点的。 */
    private static final long HORIZON_MS = 7L * 24 * 60 * 60 * 1000; // 7 天
    /** 同时活跃槽位上限（requestCode 0..N-1）。 */
    static final int REMIND_SLOTS = 16;
    /** due_at / remind_at 尾随的时区：Z 或 ±HH:mm / ±HHmm。 */
    private static final java.util.regex.Pattern ZONE_SUFFIX = java.util.regex.Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

    private RemindSched() {}

    /**
     * Only builds the path; readRemindables checks that it is an existing file.
     */
    static File todosFile(Context ctx) {
        return new File(new File(ctx.getFilesDir(), "data"), "todos.json");
    }

    /** 读 todos.json，算出待注册的提醒集合（按到点时间排序，最多 REMIND_SLOTS 条）。
     *  每项 {id,text,due_at,due_ms,lead_ms}。失败返空集（静默，不崩）。 */
    static JSONArray readRemindables(Context ctx) {
        // Returned empty, never null, on every failure path, so callers can call length() without
        // a check.
        JSONArray out = new JSONArray();
        try {
            File f = todosFile(ctx);
            if (!f.isFile()) return out;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(f));
            try {
                String ln;
                while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
            } finally { try { br.close(); } catch (Exception ig) {} }
            JSONArray arr = new JSONObject(sb.toString()).optJSONArray("todos");
            if (arr == null) return out;
            long now = System.currentTimeMillis();
            List<JSONObject> kept = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                String st = t.optString("state", "");
                // Only an exact state of caught or accepted passes; a missing state reads as an
                // empty string and is skipped.
                if (!("caught".equals(st) || "accepted".equals(st))) continue;
                if (t.optBoolean("done", false)) continue;
                if ("fired".equals(t.optString("remind_state", ""))) continue;
                String due = t.optString("due_at", "");
                // due_at 可能用 "T" 或空格分隔，也可能尾随秒/时区
                String norm = due.replace(' ', 'T');
                // The regex only demands a date and an HH:mm prefix; anything after it is left to
                // parseDueMs, whose failure value 0 is then removed by the past check.
                if (!norm.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*")) continue;
                long ms = parseDueMs(norm);
                // With now at 10:00, a due time of 09:59 or exactly 10:00 is dropped; a time
                // exactly seven days ahead is kept, since only strictly later times are excluded.
                if (ms <= now) continue;               // 已过去
                if (ms > now + HORIZON_MS) continue;   // 太远，不在注册窗内
                try {
                    JSONObject o = new JSONObject();
                    o.put("id", t.optString("id", ""));
                    o.put("text", t.optString("text", ""));
                    o.put("due_at", norm);
                    o.put("due_ms", ms);
                    // lead_ms：提前量预告时刻，仅当 remind_at 落在 now~due_at 之间才有效，否则 -1。
                    long leadMs = parseDueMs(t.optString("remind_at", "").replace(' ', 'T'));
                    // A missing remind_at parses to 0 and so becomes -1. With now 10:00 and due
                    // 12:00, a remind_at of 11:30 is kept, while 12:00 or 09:00 becomes -1.
                    if (leadMs <= now || leadMs >= ms) leadMs = -1;
                    o.put("lead_ms", leadMs);
                    kept.add(o);
                } catch (Exception ig) { /* 单条打包失败跳过，不影响其它 */ }
            }
            Collections.sort(kept, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(a.optLong("due_ms"), b.optLong("due_ms"));
                }
            });
            // Entries past the sixteenth are dropped, not queued; they return only when the list
            // is read again.
            for (int i = 0; i < kept.size() && i < REMIND_SLOTS; i++) out.put(kept.get(i));
        } catch (Throwable th) {
            Log.w(SCHED_TAG, "readRemindables failed: " + th);
        }
        return out;
    }

    /** 把 remindables 全量注册到 AlarmManager：先取消旧槽位，再注册到点、然后提前量预告，返回注册数。
     *  出错时记日志并返回已注册数，不崩。 */
    static int scheduleAll(Context ctx, JSONArray remindables) {
        int registered = 0;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return 0;
            long now = System.currentTimeMillis();
            // 先取消所有旧槽位
            for (int i = 0; i < REMIND_SLOTS; i++) {
                PendingIntent pi = PendingIntent.getBroadcast(ctx, i,
                    remindIntent(ctx, i, "", "", "due"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(pi);
            }
            Log.i(SCHED_TAG, "cancel-all old slots done (stale alarms removed)");
            try {
                // This block only logs permission state; nothing below reads these values, and the
                // fallback rechecks canScheduleExactAlarms itself.
                boolean canSE = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
                boolean hasUseExact = ctx.checkSelfPermission("android.permission.USE_EXACT_ALARM")
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
                Log.i(SCHED_TAG, "exact-alarm perm: SCHEDULE_EXACT_ALARM=" + canSE + " USE_EXACT_ALARM=" + hasUseExact + " sdk=" + Build.VERSION.SDK_INT);
            } catch (Throwable ignored) {}
            int dueCount = 0, leadCount = 0;
            // 第一轮注册到点，第二轮注册提前量预告；共用槽位，总数不超过 REMIND_SLOTS
            for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < remindables.length(); i++) {
                boolean isLead = (pass == 1);
                // This only leaves the inner loop, but the second pass hits the same check at
                // once, so nothing more is registered.
                if (registered >= REMIND_SLOTS) break;
                JSONObject r = remindables.optJSONObject(i);
                if (r == null) continue;
                long dueMs = r.optLong("due_ms", 0);
                // Entries from readRemindables always carry due_ms; due_at is parsed again only
                // for entries that lack it.
                if (dueMs == 0) dueMs = parseDueMs(r.optString("due_at", ""));
                // Checked against a fresh now, since time passes between reading the list and
                // scheduling it.
                if (dueMs <= now || dueMs > now + HORIZON_MS) continue; // 同 readRemindables，只注册窗内
                long triggerAt = dueMs;
                if (isLead) {
                    triggerAt = r.optLong("lead_ms", -1);
                    // A -1 lead falls back to remind_at, which readRemindables does not copy into
                    // its entries, so for those the parse yields 0 and the range check below skips
                    // the lead.
                    if (triggerAt == -1) triggerAt = parseDueMs(r.optString("remind_at", "").replace(' ', 'T'));
                    // 提前量须在 now~到点之间，且距到点不超过 2 小时
                    if (triggerAt <= now || triggerAt >= dueMs || dueMs - triggerAt > 2L * 3600 * 1000) continue;
                }
                String id = r.optString("id", "");
                String text = r.optString("text", "");
                // The slot is taken only after every skip check, so skipped entries leave no gaps
                // in the numbering.
                int slot = registered;
                registered++;
                if (isLead) leadCount++; else dueCount++;
                PendingIntent pi = PendingIntent.getBroadcast(ctx, slot,
                    remindIntent(ctx, slot, text, id, isLead ? "lead" : "due"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // 优先 setAlarmClock；失败时降级为 allow-while-idle 的闹钟
                boolean useAlarmClock = true;
                try {
                    // AlarmClockInfo gets a null show intent, so the system's alarm-clock display
                    // has no activity to open for this alarm.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, null), pi);
                } catch (Throwable th) {
                    Log.w(SCHED_TAG, (isLead ? "setAlarmClock(lead) failed, falling back: " : "setAlarmClock failed, falling back: ") + th);
                    useAlarmClock = false;
                }
                if (!useAlarmClock) {
                    // 没有精确闹钟权限时用非精确的 setAndAllowWhileIdle
                    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                        // Inexact delivery: the system may fire this later than triggerAt.
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                    } else {
                        // Reached when setAlarmClock threw while exact alarms are allowed, or on
                        // any API below 31.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                    }
                }
                Log.i(SCHED_TAG, "register slot=" + slot + " todo=" + id + " triggerAt=" + triggerAt + " (" + r.optString(isLead ? "remind_at" : "due_at", "") + ") kind=" + (isLead ? "lead" : "due") + " mode=" + (useAlarmClock ? "alarmClock" : "exactFallback"));
            }
            } // end pass due/lead
            Log.i(SCHED_TAG, "sync done: alarms=" + registered + " (due=" + dueCount + " lead=" + leadCount + ") remindables=" + remindables.length());
        } catch (Throwable th) {
            Log.w(SCHED_TAG, "scheduleAll failed: " + th);
        }
        // After an exception this is the count reached so far, and the slots already registered
        // stay registered.
        return registered;
    }

    private static Intent remindIntent(Context ctx, int slot, String text, String todoId, String kind) {
        Intent in = new Intent(ctx, RemindReceiver.class);
        in.putExtra("slot", slot);
        in.putExtra(RemindReceiver.EXTRA_TEXT, text);
        in.putExtra(RemindReceiver.EXTRA_TODO_ID, todoId);
        in.putExtra(RemindReceiver.EXTRA_KIND, kind); // "lead"=提前量预告 / "due"=到点
        return in;
    }

    // 严格解析（lenient=false）：先按带秒格式取前 19 位，失败再按 HH:mm 格式取前 16 位；都失败返回 0。
    // 尾随时区（Z 或 ±HH:mm / ±HHmm）按该时区读，没有时按设备时区。
    static long parseDueMs(String norm) {
        java.util.regex.Matcher zone = ZONE_SUFFIX.matcher(norm);
        // A Z suffix becomes plain GMT and +08:00 becomes GMT+08:00; without a suffix the device
        // zone applies, so a time without a zone moves with the device's zone setting.
        TimeZone tz = zone.find() ? TimeZone.getTimeZone("GMT" + zone.group(1).replace("Z", "")) : TimeZone.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setLenient(false);
        sdf.setTimeZone(tz);
        // For yyyy-MM-ddT09:30+08:00 the first 19 characters end in +08 where seconds belong, so
        // this strict parse throws and the fallback reads yyyy-MM-ddT09:30 in GMT+08:00;
        // yyyy-MM-ddT09:30:15Z parses here directly.
        try { return sdf.parse(norm.substring(0, Math.min(19, norm.length()))).getTime(); } // 带秒
        catch (Exception e) { // 不带秒：HH:mm
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            sdf2.setLenient(false);
            sdf2.setTimeZone(tz);
            // Anything shorter than a full date plus hour and minute, including the empty string,
            // fails both parses and returns 0.
            try { return sdf2.parse(norm.substring(0, Math.min(16, norm.length()))).getTime(); }
            catch (Exception e2) { return 0; }
        }
    }
}

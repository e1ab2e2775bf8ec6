package com.velravel.shell;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.util.Log;

/**
 * AlarmManager 到点触发的接收端：建通知通道、显式震动，并发出到点/提前量预告通知。
 * 正式到点还会挂全屏意图、短暂点亮屏幕，并把每次触发追加写入 remind_fire.log。
 */
public class RemindReceiver extends BroadcastReceiver {
    private static final String TAG = "velravel-shell";

    // 正式到点通道（高重要性+铃声+重震+全屏意图）
    static final String CHANNEL_ID = "velravel_remind_v2";
    // 提前量预告通道：与正式到点通道分开，用户可在系统设置里分别调整
    static final String CHANNEL_LEAD = "velravel_remind_lead";
    /**
     * Notification ids are this base plus the slot, so slot 3 posts id 31003, and a later fire on
     * slot 3 replaces that notification instead of stacking a second one.
     */
    private static final int NOTIF_ID_BASE = 31000;

    /**
     * Key for the message body; a broadcast without a non-empty value under this key is ignored
     * entirely, with no vibration, notification or log line.
     */
    public static final String EXTRA_TEXT = "velravel_remind_text";
    public static final String EXTRA_TODO_ID = "velravel_remind_todo_id";
    /** 提醒类型。值："lead"=提前量预告（轻震、不全屏）；缺省/其它=正式到点（重震动+全屏）。 */
    public static final String EXTRA_KIND = "velravel_remind_kind";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String text = intent.getStringExtra(EXTRA_TEXT);
        if (text == null || text.length() == 0) return;
        // A missing slot reads as 0, so such a broadcast shares notification id 31000 and request
        // code 3000 with real slot 0.
        int slot = intent.getIntExtra("slot", 0);
        String todoId = intent.getStringExtra(EXTRA_TODO_ID);
        // kind=lead → 提前量预告（轻震，不全屏）；缺省/其它 → 正式到点（重震+全屏）
        boolean isLead = "lead".equals(intent.getStringExtra(EXTRA_KIND));
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager nothing can be shown, so the method returns before
            // vibrating, waking the screen or writing the log.
            if (nm == null) return;
            // 通道的铃声/震动只能在通道上设置；createNotificationChannel 对已存在的通道是幂等的
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // ① 正式到点通道：高重要性+闹钟铃声（无则通知铃声）+重震
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                CHANNEL_ID, "\u592a\u521d \u00b7 \u5230\u70b9\u63d0\u9192", android.app.NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("\u6258\u4ed8\u7684\u4e8b\u5230\u70b9\u4e86\u2014\u2014\u7cfb\u7edf\u7ea7\u63d0\u9192\uff08\u9501\u5c4f/\u540e\u53f0\u53ef\u8fbe\uff09");
            try {
                android.net.Uri ding = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (ding == null) {
                    ding = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                // USAGE_ALARM ties the channel sound to the alarm audio stream, so it follows the
                // alarm volume rather than the notification volume.
                android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                ch.setSound(ding, aa); // 通道级铃声，须创建时设
                ch.enableVibration(true);
                // Waveform values alternate off and on in milliseconds: no delay, then three 400
                // ms pulses separated by 300 ms pauses.
                ch.setVibrationPattern(new long[]{0, 400, 300, 400, 300, 400});
            } catch (Throwable t) {
                // A failure here only loses the sound and vibration settings; the channel is still
                // created below with high importance.
                Log.w(TAG, "channel sound/vibration config failed: " + t);
            }
            nm.createNotificationChannel(ch);
            // ② 提前量预告通道：默认通知铃声+轻震
            android.app.NotificationChannel leadCh = new android.app.NotificationChannel(
                CHANNEL_LEAD, "\u592a\u521d \u00b7 \u63d0\u524d\u91cf\u9884\u544a", android.app.NotificationManager.IMPORTANCE_HIGH);
            leadCh.setDescription("\u5feb\u5230\u70b9\u4e86\u7684\u8f7b\u58f0\u9884\u544a\u2014\u2014\u6b63\u5f0f\u63d0\u9192\u5230\u70b9\u624d\u54cd");
            try {
                android.net.Uri leadDing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (leadDing != null) {
                    android.media.AudioAttributes aa2 = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                    leadCh.setSound(leadDing, aa2);
                }
                leadCh.enableVibration(true);
                leadCh.setVibrationPattern(new long[]{0, 200}); // 轻震一下
            } catch (Throwable t) { Log.w(TAG, "lead channel config failed: " + t); }
            // Both channels are created on every fire, whatever the kind, so the lead channel
            // already exists before the first lead reminder arrives.
            nm.createNotificationChannel(leadCh);
            } // end API 26+ channel creation
            // 显式震动兜底（部分 ROM 会忽略通道的震动设置）。无马达时 hasVibrator=false 自动跳过。
            // 提前量预告：轻震一下；正式到点：重震三下。
            try {
                android.os.Vibrator vib;
                // From API 31 the vibrator comes from VibratorManager; older systems use the
                // legacy vibrator service.
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    android.os.VibratorManager vm = (android.os.VibratorManager)
                        ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vib = vm == null ? null : vm.getDefaultVibrator();
                } else {
                    vib = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vib != null && vib.hasVibrator()) {
                    long[] pat = isLead
                        ? new long[]{0, 200}                                          // 轻震一下
                        : new long[]{0, 400, 300, 400, 300, 400};                    // 重震三下
                    // Repeat index -1 plays the pattern once; nothing here cancels it, so it ends
                    // when the waveform ends.
                    vib.vibrate(VibrationEffect.createWaveform(pat, -1));
                    Log.i(TAG, "remind vibrate fired (explicit, lead=" + isLead + ")");
                }
            } catch (Throwable t) { Log.w(TAG, "remind vibrate failed: " + t); }
            // 点通知打开 App（默认跳主界面）
            Intent open = new Intent(ctx, MainActivity.class);
            // With CLEAR_TOP plus SINGLE_TOP, an already running MainActivity is brought forward
            // with any activities above it cleared, and it receives the intent instead of being
            // started again.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (todoId != null && todoId.length() > 0) {
                open.putExtra(EXTRA_TODO_ID, todoId);
            }
            PendingIntent contentPi = PendingIntent.getActivity(ctx, 3000 + slot, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // API 26+ 用带通道的构造器，更老的系统用旧构造器
            Notification.Builder b;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // 提前量预告走 CHANNEL_LEAD，正式到点走 CHANNEL_ID
                b = new Notification.Builder(ctx, isLead ? CHANNEL_LEAD : CHANNEL_ID);
            } else {
                b = new Notification.Builder(ctx);
            }
            // Auto-cancel removes the notification when tapped, and the big-text style lets a long
            // reminder expand past one line.
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
             .setContentTitle(isLead ? "\u592a\u521d \u00b7 \u5feb\u5230\u70b9\u4e86" : "\u592a\u521d \u00b7 \u5230\u70b9\u4e86")
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setContentIntent(contentPi)
             .setCategory(isLead ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_ALARM)
             .setAutoCancel(true);
            // 全屏意图：仅正式到点挂（提前量预告不全屏打扰）。
            if (!isLead) b.setFullScreenIntent(contentPi, true);
            // 正式到点：拿 10s 亮屏唤醒锁把屏点亮，超时自动释放。
            if (!isLead) {
                try {
                    android.os.PowerManager pm =
                        (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the
                        // screen on at once; the lock is never released by hand and ends only
                        // through the 10 000 ms timeout.
                        android.os.PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "velravel:remind_wake");
                        wl.acquire(10_000L); // 亮屏 10s
                        Log.i(TAG, "remind wakelock acquired (10s)");
                    }
                } catch (Throwable t) { Log.w(TAG, "remind wakelock failed: " + t); }
            }
            // 正式到点再请求亮屏；反射调用，设备上没有该方法时只记日志不崩。
            if (android.os.Build.VERSION.SDK_INT >= 27 && !isLead) {
                try {
                    // Looked up by name at runtime, so a missing method or an invocation error
                    // lands in the catch and the notification is still posted without it.
                    Notification.Builder.class.getMethod("setTurnScreenOn", boolean.class).invoke(b, true);
                } catch (Throwable t) { Log.w(TAG, "setTurnScreenOn unavailable on this device: " + t); }
            }
            // Every builder change must come before build(); settings applied to b afterwards
            // would not reach this notification.
            nm.notify(NOTIF_ID_BASE + slot, b.build());

            // 到点触发追加写入 remind_fire.log，证明提醒那一刻确实发出。
            try {
                String line = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    java.util.Locale.US).format(new java.util.Date())
                    + " slot=" + slot + " todo=" + todoId + " kind=" + (isLead ? "lead" : "due") + " text=" + text + "\n";
                // The file sits in the app's private files directory, MODE_APPEND keeps earlier
                // entries, and the inner finally closes the stream even when the write throws.
                java.io.FileOutputStream fos = ctx.openFileOutput(
                    "remind_fire.log", Context.MODE_APPEND);
                try { fos.write(line.getBytes("UTF-8")); } finally { fos.close(); }
                Log.i(TAG, "fire log written (slot=" + slot + ", kind=" + (isLead ? "lead" : "due") + ")");
            } catch (Throwable t) { Log.w(TAG, "fire log write failed: " + t); }
            // fsi reports whether a full-screen intent was attached, which is true exactly for due
            // reminders.
            Log.i(TAG, "system reminder fired (slot=" + slot + ", todo=" + todoId + ", kind=" + (isLead ? "lead" : "due") + ", fsi=" + !isLead + ")");
        } catch (Exception e) {
            // 通知发不出也不能崩进程，只记一笔
            Log.w(TAG, "system reminder notify failed: " + e);
        }
    }

}

/*
 * Rebuilds all reminder alarms after boot, an app update or a system clock change. It ignores
 * every other broadcast, then runs readRemindables followed by scheduleAll and logs the triggering
 * event and how many alarms were registered.
 */
package com.velravel.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 在开机、应用升级或系统时间被修改后重新注册到点提醒：
 * 读 todos.json → 取"将到点且在注册窗内"的已托付日程 → 重新注册 AlarmManager。
 */
public class SchedRestoreReceiver extends BroadcastReceiver {
    private static final String TAG = "velravel.sched";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent or null action becomes an empty string, which matches none of the three
        // actions and returns early.
        String action = intent == null ? "" : (intent.getAction() == null ? "" : intent.getAction());
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean pkgReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action); // 升级/重装后恢复
        boolean timeSet = Intent.ACTION_TIME_CHANGED.equals(action); // 系统时间被修改
        // 只处理这三种系统广播，其它一律忽略
        if (!boot && !pkgReplaced && !timeSet) return;

        try {
            org.json.JSONArray remindables = RemindSched.readRemindables(ctx);
            // A repeated restore registers the same set again, because scheduleAll cancels every
            // slot first; after a clock change, items now past or beyond the window drop out.
            int n = RemindSched.scheduleAll(ctx, remindables);
            Log.i(TAG, "restore after " + (boot ? "BOOT_COMPLETED" : (pkgReplaced ? "MY_PACKAGE_REPLACED" : "TIME_SET"))
                + ": scheduled=" + n + " of " + remindables.length());
        } catch (Throwable th) {
            Log.w(TAG, "restore failed: " + th);
        }
    }

}

package com.velravel.shell;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helper: todos.json entries with due times relative to now. */
final class Todos {
    private Todos() {}

    /** Now plus the given minutes, cut to the whole minute (what a yyyy-MM-dd'T'HH:mm due_at can say). */
    static long at(int minutes) {
        return (System.currentTimeMillis() / 60000 + minutes) * 60000L;
    }

    static String iso(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(ms));
    }

    /** An accepted, open todo with id and text, due at the given time. */
    static JSONObject todo(String id, long due) throws Exception {
        return new JSONObject().put("id", id).put("text", "text " + id).put("state", "accepted").put("due_at", iso(due));
    }

    static void write(Context ctx, JSONObject... todos) throws Exception {
        File f = RemindSched.todosFile(ctx);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(new JSONObject().put("todos", new JSONArray(todos)).toString());
        }
    }
}

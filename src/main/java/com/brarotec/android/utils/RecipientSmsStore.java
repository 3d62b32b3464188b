package com.brarotec.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.brarotec.android.StateHolder;
import com.brarotec.android.service.ServiceHelper;

/**
 * The older version's messages, per signed-in user: threads (one per number, or per group of
 * numbers), their messages, drafts and read marks. A sent message is stored as pending and handed
 * to the engine through BraroTecServices (the SMS op); the engine's answer marks the oldest pending
 * message sent or failed. Observers of CONTENT_URI hear of every change.
 */
public class RecipientSmsStore {

    public static final Uri CONTENT_URI = Uri.parse("content://com.brarotec.android.sms");

    /** Message flags: received, read, waiting for the engine, sent, failed. */
    public static final int FLAG_INCOMING = 0x1, FLAG_READ = 0x2, FLAG_PENDING = 0x4, FLAG_SENT = 0x8, FLAG_FAILED = 0x10;

    private static RecipientSmsStore instance = null;
    protected final Context context;
    protected final SQLiteOpenHelper helper;

    protected RecipientSmsStore(Context context, SQLiteOpenHelper helper) {
        this.context = context.getApplicationContext();
        this.helper = helper;
    }

    /** One store per application (a new application instance opens its own). */
    public static synchronized RecipientSmsStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SmsDatabase(context);
        }
        return instance;
    }

    /** A thread's key: the number, or for a group the sorted numbers joined with '-'. */
    public String encodeNumberList(long[] numbers) {
        long[] sorted = numbers.clone();
        java.util.Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (long n : sorted) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(n);
        }
        return sb.toString();
    }

    private String key(long[] numbers) {
        return encodeNumberList(numbers);
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }

    protected void changed() {
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    private Cursor watched(Cursor c) {
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }

    /** The numbers of the group thread ("number" column). */
    public Cursor getGroupMembers(int uid, String group) {
        String[] parts = group.split("-");
        android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_id", "number"});
        int i = 0;
        for (String p : parts) {
            if (p.trim().length() > 0) {
                c.addRow(new Object[] {i++, Long.parseLong(p.trim())});
            }
        }
        return c;
    }

    /** The threads, newest first: "_id", "number" (the row's key: digits, or 'g' and the group key), "message", "time", "unread". */
    public Cursor getThreads(int uid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return watched(db.rawQuery("SELECT _id, CASE WHEN members > 1 THEN 'g' || thread ELSE thread END AS number,"
                + " CASE WHEN draft IS NOT NULL AND draft != '' THEN draft ELSE message END AS message, time, unread"
                + " FROM threads WHERE uid = ? ORDER BY time DESC", args(uid)));
    }

    /** The thread's messages, oldest first: "_id", "number", "message", "time", "flags". */
    public Cursor getMessages(int uid, long[] numbers) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return watched(db.query("messages", new String[] {"_id", "number", "message", "time", "flags"},
                "uid = ? AND thread = ?", args(uid, key(numbers)), null, null, "time ASC, _id ASC"));
    }

    public ContentValues getDraft(int uid, long[] numbers) {
        ContentValues values = new ContentValues();
        Cursor c = helper.getReadableDatabase().query("threads", new String[] {"draft"}, "uid = ? AND thread = ?",
                args(uid, key(numbers)), null, null, null);
        try {
            if (c.moveToFirst() && c.getString(0) != null) {
                values.put("message", c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }

    public boolean saveDraft(int uid, long[] numbers, String message) {
        ensureThread(uid, numbers);
        ContentValues v = new ContentValues();
        v.put("draft", message);
        v.put("time", System.currentTimeMillis());
        boolean saved = helper.getWritableDatabase().update("threads", v, "uid = ? AND thread = ?", args(uid, key(numbers))) > 0;
        changed();
        return saved;
    }

    public boolean deleteDraft(int uid, long[] numbers) {
        ContentValues v = new ContentValues();
        v.putNull("draft");
        boolean deleted = helper.getWritableDatabase().update("threads", v, "uid = ? AND thread = ? AND draft IS NOT NULL",
                args(uid, key(numbers))) > 0;
        if (deleted) {
            changed();
        }
        return deleted;
    }

    /** The thread's summary follows its messages: last message and time; a thread with neither goes. */
    public void updateThread(int uid, long[] numbers) {
        String thread = key(numbers);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("messages", new String[] {"message", "time"}, "uid = ? AND thread = ?", args(uid, thread),
                null, null, "time DESC, _id DESC", "1");
        try {
            ContentValues v = new ContentValues();
            if (c.moveToFirst()) {
                v.put("message", c.getString(0));
                v.put("time", c.getLong(1));
                db.update("threads", v, "uid = ? AND thread = ?", args(uid, thread));
            } else {
                db.delete("threads", "uid = ? AND thread = ? AND (draft IS NULL OR draft = '')", args(uid, thread));
            }
        } finally {
            c.close();
        }
        changed();
    }

    public void markAsRead(int uid, long number) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String thread = Long.toString(number);
        db.execSQL("UPDATE messages SET flags = flags | ? WHERE uid = ? AND thread = ? AND (flags & ?) != 0",
                new Object[] {FLAG_READ, uid, thread, FLAG_INCOMING});
        ContentValues v = new ContentValues();
        v.put("unread", 0);
        db.update("threads", v, "uid = ? AND thread = ?", args(uid, thread));
        updateBadge(uid);
        changed();
    }

    /** The home grid's badge: the user's unread messages (StartupHelper.getBadgeCount). */
    private void updateBadge(int uid) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT COALESCE(SUM(unread), 0) FROM threads WHERE uid = ?", args(uid));
        try {
            int unread = c.moveToFirst() ? c.getInt(0) : 0;
            context.getSharedPreferences("STARTUP_PERSISTENCE", Context.MODE_PRIVATE).edit().putInt("badge_" + uid, unread).commit();
        } finally {
            c.close();
        }
    }

    /** Deletes the thread with the number (digits, an optional '+' is dropped). */
    public void deleteThread(int uid, String number) {
        deleteThreadKey(uid, number.replace("+", "").trim());
    }

    public void deleteGroupThread(int uid, String encodedNumbers) {
        deleteThreadKey(uid, encodedNumbers);
    }

    private void deleteThreadKey(int uid, String thread) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("messages", "uid = ? AND thread = ?", args(uid, thread));
        db.delete("threads", "uid = ? AND thread = ?", args(uid, thread));
        updateBadge(uid);
        changed();
    }

    public void deleteAllThreads(int uid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("messages", "uid = ?", args(uid));
        db.delete("threads", "uid = ?", args(uid));
        updateBadge(uid);
        changed();
    }

    public void deleteMessage(int uid, long id) {
        deleteMessageRow(uid, id);
    }

    public void deletePendingMessage(int uid, long id) {
        deleteMessageRow(uid, id);
    }

    private void deleteMessageRow(int uid, long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("messages", new String[] {"thread"}, "uid = ? AND _id = ?", args(uid, id), null, null, null);
        String thread = null;
        try {
            if (c.moveToFirst()) {
                thread = c.getString(0);
            }
        } finally {
            c.close();
        }
        db.delete("messages", "uid = ? AND _id = ?", args(uid, id));
        if (thread != null) {
            String[] parts = thread.split("-");
            long[] numbers = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Long.parseLong(parts[i]);
            }
            updateThread(uid, numbers);
        }
        changed();
    }

    /** Messages still waiting for the engine. */
    public int getPendingCount(int uid) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE uid = ? AND (flags & ?) != 0",
                args(uid, FLAG_PENDING));
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private void ensureThread(int uid, long[] numbers) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("thread", key(numbers));
        v.put("members", numbers.length);
        v.put("time", System.currentTimeMillis());
        db.insertWithOnConflict("threads", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores the message as pending and sends it; the bundle holds "time" and the row "_id"s. */
    public Bundle sendMessage(int uid, long number, String message, Uri unused) {
        return sendGroupMessage(uid, new long[] {number}, message, unused);
    }

    public Bundle sendGroupMessage(int uid, long[] numbers, String message, Uri unused) {
        long now = System.currentTimeMillis();
        ensureThread(uid, numbers);
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("thread", key(numbers));
        v.put("number", numbers[0]);
        v.put("message", message);
        v.put("time", now);
        v.put("flags", FLAG_PENDING);
        long id = helper.getWritableDatabase().insert("messages", null, v);
        updateThread(uid, numbers);
        Bundle result = new Bundle();
        if (id < 0) {
            return result;
        }
        result.putLong("time", now);
        result.putLongArray("_id", new long[] {id});
        Bundle params = new Bundle();
        params.putLongArray("phones", numbers);
        params.putInt("size", numbers.length);
        params.putString("message", message);
        params.putInt("offset", 0);
        ServiceHelper service = StateHolder.getServiceHelper();
        if (service != null) {
            service.execute(111, params);
        } else {
            ContentValues failed = new ContentValues();
            failed.put("flags", FLAG_FAILED);
            helper.getWritableDatabase().update("messages", failed, "_id = ?", args(id));
            changed();
        }
        return result;
    }

    /** The engine's answer to the oldest pending message (JNIToJavaInterface): result 0 sent, else failed. */
    public static void onSendResult(int result) {
        RecipientSmsStore store = instance;
        if (store == null) {
            return;
        }
        SQLiteDatabase db = store.helper.getWritableDatabase();
        Cursor c = db.query("messages", new String[] {"_id"}, "(flags & ?) != 0", args(FLAG_PENDING), null, null, "_id ASC", "1");
        try {
            if (c.moveToFirst()) {
                db.execSQL("UPDATE messages SET flags = (flags & ~?) | ? WHERE _id = ?",
                        new Object[] {FLAG_PENDING, (result == 0) ? FLAG_SENT : FLAG_FAILED, c.getLong(0)});
            }
        } finally {
            c.close();
        }
        store.changed();
    }
}

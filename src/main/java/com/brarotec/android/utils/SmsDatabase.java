package com.brarotec.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file behind RecipientSmsStore ("brarotec_sms.db"): threads (one per user and number
 * or group key, with the last message, draft and unread count) and messages (text, time, flags).
 */
public class SmsDatabase extends RecipientSmsStore {

    static final String NAME = "brarotec_sms.db";
    static final int VERSION = 1;

    SmsDatabase(Context context) {
        super(context, new Schema(context.getApplicationContext()));
    }

    static class Schema extends SQLiteOpenHelper {
        Schema(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER NOT NULL,"
                    + " thread TEXT NOT NULL, members INTEGER NOT NULL DEFAULT 1, message TEXT, draft TEXT,"
                    + " time INTEGER NOT NULL DEFAULT 0, unread INTEGER NOT NULL DEFAULT 0, UNIQUE (uid, thread))");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER NOT NULL,"
                    + " thread TEXT NOT NULL, number INTEGER NOT NULL, message TEXT NOT NULL,"
                    + " time INTEGER NOT NULL, flags INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE INDEX messages_thread ON messages (uid, thread)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

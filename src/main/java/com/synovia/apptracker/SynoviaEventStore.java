/*
 * Keeps events waiting to be sent in a SQLite table whose columns follow SynoviaEvent.EventFields,
 * with an autoincrement row id that orders them. Every insert is followed by trimming the table to
 * the newest maxSize rows, and reads return rows in ascending id order, so callers get the oldest
 * surviving events first. The insert, remove and read methods are synchronized on the instance, so
 * the insert-and-trim pair runs as one step against concurrent reads and deletes.
 */
package com.synovia.apptracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite event store: one row per event, one column per SynoviaEvent.EventFields name. Only the
 * newest StorageSettings.maxSize events are kept; older ones are dropped when a new one is added.
 */
class SynoviaEventStore extends SQLiteOpenHelper implements SynoviaEventStorer {
    private static final String DATABASE_NAME = "synovia_events.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "events";

    private final long mMaxSize;

    SynoviaEventStore(Context context, SynoviaConfiguration.StorageSettings settings) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mMaxSize = settings.maxSize;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are declared without a type, so SQLite keeps each value with the type it was
        // given. AUTOINCREMENT stops ids from being reused after deletions, which keeps id order
        // equal to insertion order.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (SynoviaEvent.EventFields field : SynoviaEvent.EventFields.values()) {
            sql.append(", ").append(field.field());
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema version change discards all stored events instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public synchronized long addEvent(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE, null, values);
        // Keeps only the mMaxSize rows with the highest ids, the new one included. For example,
        // with maxSize 3 and ids 4, 5 and 6 present, inserting 7 deletes 4. A maxSize of 0 empties
        // the table, the new row too.
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + BaseColumns._ID + " NOT IN (SELECT "
                + BaseColumns._ID + " FROM " + TABLE + " ORDER BY " + BaseColumns._ID
                + " DESC LIMIT ?)", new Object[] { mMaxSize });
        return id;
    }

    @Override
    public synchronized void removeEvent(long id) {
        getWritableDatabase().delete(TABLE, BaseColumns._ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    @Override
    public synchronized List<SynoviaEvent> getEvents(int max) {
        List<SynoviaEvent> events = new ArrayList<SynoviaEvent>();
        // Ascending _ID order with max as the LIMIT gives the oldest events first. The cursor is
        // closed in finally even if fromCursor throws.
        Cursor c = getWritableDatabase().query(TABLE, null, null, null, null, null,
                BaseColumns._ID, String.valueOf(max));
        try {
            while (c.moveToNext()) {
                events.add(SynoviaEvent.fromCursor(c));
            }
        } finally {
            c.close();
        }
        return events;
    }
}

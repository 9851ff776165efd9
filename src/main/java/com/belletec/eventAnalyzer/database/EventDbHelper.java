/*
 * Opens the SQLite database "funnyDB1" at schema version 4 with one table, eventDataTable, and
 * shares one helper per process. onCreate and each handled upgrade end by running the same create
 * statement, so the table gets the current columns. The upgrade paths differ only in which rows
 * they keep.
 */
package com.belletec.eventAnalyzer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDbHelper extends SQLiteOpenHelper {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built helper; the first
     * Context passed is kept and later ones are ignored.
     */
    private static volatile EventDbHelper instance;
    public EventDbHelper(Context context) {
        super(context, "funnyDB1", null, 4);
    }

    public static EventDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDbHelper.class) {
                if (instance == null) {
                    instance = new EventDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case breaks, so each one starts from its own old version. From versions 1 and 2 the
        // old rows are dropped; from version 3 they are copied across through a renamed temporary
        // table.
        switch (oldVersion) {
            case 1:
                db.execSQL("DROP TABLE IF EXISTS eventData");
                createTable(db);
                break;
            case 2:
                db.execSQL("DROP TABLE IF EXISTS eventDataTable");
                createTable(db);
                break;
            case 3:
                db.execSQL("ALTER TABLE eventDataTable RENAME TO _eventDataTable");
                createTable(db);
                db.execSQL("INSERT INTO eventDataTable (id, time, data, channel_type, status) SELECT id, time, data, channel_type, status FROM _eventDataTable");
                db.execSQL("DROP TABLE IF EXISTS _eventDataTable");
                break;
        }
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL(getCreatTableSql("eventDataTable"));
    }

    /**
     * 将构造建表语句封装成一个方法，方便后续升级数据库时，调用来创建新表。
     */
    private String getCreatTableSql(String createTableName) {
        // data is unique, so REPLACE writes in EventDataManager remove any row already holding the
        // same text. The column order here matches the fallback indexes used when reading.
        return "create table " + createTableName
                + "(id integer not null primary key autoincrement,"
                + "time long not null,"
                + "data TEXT unique not null,"
                + "channel_type integer not null," +
                "status integer not null)";
    }
}

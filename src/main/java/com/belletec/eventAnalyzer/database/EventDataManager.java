/*
 * Keeps analytics events in the SQLite table eventDataTable and hands pending ones out for
 * sending. init stores the Context and builds dbHelper. Each method that opens the database does
 * so under synchronized(dbHelper) and closes it in finally, so calls from different threads run
 * one at a time. Rows move by status: saveEventData writes new rows, and getEventData reads rows
 * with status 0 and rewrites each one as status 1. The scheduled expiry task deletes status 2
 * rows, sets status 1 back to 0 and drops rows older than a cutoff. On first setup, rows holding
 * the 100 oldest times are removed once the file passes 32 MiB.
 */
package com.belletec.eventAnalyzer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.GzipUtils;
import com.belletec.eventAnalyzer.upload.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public final class EventDataManager {
    /**
     * Shared singleton, built eagerly. It is usable only after init supplies a Context, because
     * dbHelper stays null until then.
     */
    public static EventDataManager instance = new EventDataManager();
    private EventDbHelper dbHelper = null;
    /**
     * Set by init; createDatabase and getDatabaseSize return early while it is null.
     */
    public Context context = null;

    /**
     * Scratch object for the row being built in getEventData; each row gets a new instance, which
     * is also put into the result array.
     */
    private JSONObject currentJson = null;

    /**
     * Builds the WHERE clause by concatenating ints. With onlySendCompelte true the channel is
     * ignored and rows of every channel with the given status come back; otherwise both must
     * match, e.g. channelType 2 and status 0 gives "channel_type = 2 AND status = 0". Returns null
     * when the query throws, which getEventData treats as no result; sortOrder goes into ORDER BY,
     * and null leaves the order to SQLite.
     */
    private Cursor queryEvents(String sortOrder, SQLiteDatabase db, int channelType, boolean onlySendCompelte, int nowUpdateStatus) {

        Cursor c = null;
        try {
            if (onlySendCompelte) {
                c = db.query("eventDataTable", null, "status = " + nowUpdateStatus, null, null, null, null, sortOrder);
            } else {
                c = db.query("eventDataTable", null, "channel_type = " + channelType + " AND status = " + nowUpdateStatus, null, null, null, null, sortOrder);
            }
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("query error: " + e.getMessage());
            }
        }
        return c;
    }

    /**
     * Rewrites each fetched row through updateEventData with status 1, so the next status-0 query
     * skips it; the status read from the JSON is only logged. Null or empty arrays do nothing, and
     * an element that is not an object stops the loop, leaving later rows at status 0.
     */
    private void updateEventsFromJson(JSONArray sentEvent) {
        //修改DB状态
        if (sentEvent == null) {
            return;
        }
        if (sentEvent.length() <= 0) {
            return;
        }
        try {
            for (int i = 0; i < sentEvent.length(); i++) {
                JSONObject jsonObject = sentEvent.getJSONObject(i);
                int id = jsonObject.optInt("id");
                long time = jsonObject.optLong("time");
                String data = jsonObject.optString("data");
                int channelType =  jsonObject.optInt("channel_type");
                int updateSatu = jsonObject.optInt("status");
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.info("getEventData update id: " + id +",status:"+updateSatu);
                }
                // The hard-coded 1 marks the row as handed out; passing id makes replace hit the
                // same primary key instead of inserting a new row.
                updateEventData(id,data, time, channelType,1);
            }
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("getEventData update error: " + e.getMessage());
            }
        }
    }

    /**
     * Rejects null, blank and the literal text "null" after trimming, so both "  null " and "   "
     * are refused before any database work.
     */
    private boolean isValidData(String data) {
        return data != null && !"".equals(data.trim()) && !"null".equals(data.trim());
    }

    /**
     * Linear scan comparing data strings with equals, so checking n rows one by one costs O(n²)
     * overall; elements that are not JSON objects are skipped.
     */
    private boolean containsDuplicate(String data, JSONArray eventArray) {
        for (int i = 0, length = eventArray.length(); i < length; i++) {
            JSONObject item = eventArray.optJSONObject(i);
            if (item != null){
                String itemData = item.optString("data");
                if (itemData.equals(data)){
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.info("detect duplicate data, del it, data: " + data);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the executor thread through ClearExpiredTask. The three statements are separate, not
     * one transaction: a failure in one skips the rest, but earlier changes stay.
     */
    private void clearExpiredData(double expireModelTime) {

        synchronized (dbHelper) {
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return;
            }
            try {
                String clearDriSql = "DELETE FROM eventDataTable WHERE status =2";
                mDb.execSQL(clearDriSql);

                // Rows left at 1 were handed out by getEventData; putting them back to 0 lets the
                // next getEventData return them again.
                String changeDirtyDataSql = "UPDATE eventDataTable SET status = 0 WHERE status = 1";
                mDb.execSQL(changeDirtyDataSql);

                // The cutoff is concatenated as a double, e.g. 1500.0 gives "time <1500.0", and
                // this applies to rows of any status.
                String clearSql = "DELETE FROM eventDataTable WHERE time <" + expireModelTime;
                mDb.execSQL(clearSql);
            } catch (Exception e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("ClearExpireRunnable error: " + e.getMessage());
                }
            } finally {
                try {
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("ClearExpireRunnable error: " + e.getMessage());
                    }
                }
            }

        }
    }

    //数据库满了
    private void cleanOldData(int count) {

        // The subquery picks time values, not ids, so every row sharing one of the count oldest
        // times is deleted. With count 100 and the 100th and 101st rows both at time 500, 101 rows
        // go.
        synchronized (dbHelper) {
            String sql = "DELETE FROM eventDataTable WHERE time IN (SELECT time FROM eventDataTable ORDER BY time ASC LIMIT " + count + ")";
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return;
            }

            try {
                mDb.execSQL(sql);
            } catch (Exception e) {

                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("cleanOldData error: " + e.getMessage());
                }
            } finally {
                try {
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("cleanOldData error: " + e.getMessage());
                    }
                }
            }
        }
    }

    public static EventDataManager getInstance() {
        return instance;
    }

    /**
     * Counts status 0 rows for one channel from the cursor's getCount. Returns 0 when the helper
     * or database is missing, the cursor is null, or anything throws.
     */
    public int getEventDataCount(int channelType) {
        if (dbHelper == null)
            return 0;
        int count = 0;
        synchronized (dbHelper) {
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return 0;
            }
            try {

                Cursor c = mDb.query("eventDataTable", null, "channel_type = " + channelType + " AND status = 0", null, null, null, null, null);
                if (c == null) {
                    return 0;
                }
                count = c.getCount();
                c.close();

            } catch (Exception e) {

                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("getEventDataCount error: " + e.getMessage());
                }
            } finally {
                try {
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("getEventDataCount error: " + e.getMessage());
                    }
                }
            }
            return count;
        }
    }

    /**
     * Returns null when the helper, database or cursor is missing or the database is closed.
     * Otherwise it returns an array, possibly empty, of objects with id, time, data, channel_type
     * and status, in sortOrder. Every returned row is then rewritten with status 1 via
     * updateEventsFromJson, so a second call before clearExpiredData normally gets none of them
     * back. After an exception mid-loop, the rows collected so far are still marked and returned.
     */
    public JSONArray getEventData(String sortOrder, int channelType, boolean onlySendCompelte) {

        if (dbHelper == null)
            return null;
        JSONArray sentEvent = new JSONArray();
        synchronized (dbHelper) {
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return null;
            }
            Cursor c = null;
            try {

                c = queryEvents(sortOrder, mDb, channelType,onlySendCompelte,0);
                if (c== null)
                {
                    return null;
                }

                if (mDb.isOpen()) {
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        // The fallback indexes follow the column order of the table schema: id 0,
                        // time 1, data 2, channel_type 3, status 4.
                        int columnIndex = c.getColumnIndex("data");
                        if (columnIndex == -1) {
                            columnIndex = 2;
                        }
                        String rawContent = c.getString(columnIndex);
                        String content = rawContent;
                        // Stored values may be gzip-compressed; when GzipUtils recognises one, the
                        // returned "data" holds the decompressed text.
                        if (GzipUtils.isGzipData(rawContent)) {
                            content = GzipUtils.gzipDecompress(rawContent);
                        }
                        long eventID = c.getLong(0);
                        columnIndex = c.getColumnIndex("status");
                        if (columnIndex == -1) {
                            columnIndex = 4;
                        }
                        int updateSatu = c.getInt(columnIndex);
                        // duplicates are checked against the stored (possibly compressed) value
                        boolean isDuplicate = containsDuplicate(rawContent, sentEvent);
                        if (!isDuplicate) {
                            currentJson = new JSONObject();
                            currentJson.put("id", eventID);
                            columnIndex = c.getColumnIndex("time");
                            if (columnIndex == -1) {
                                columnIndex = 1;
                            }
                            currentJson.put("time", c.getLong(columnIndex));
                            currentJson.put("data", content);
                            columnIndex = c.getColumnIndex("channel_type");
                            if (columnIndex == -1) {
                                columnIndex = 3;
                            }
                            currentJson.put("channel_type", c.getInt(columnIndex));

                            currentJson.put("status", updateSatu );
                            sentEvent.put(currentJson);
                        }
                    }
                    c.close();
                } else {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.warn("getEventData db is close");
                    }
                    return null;
                }
            } catch (Exception e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("getEventData error: " + e.getMessage());
                }
            } finally {
                try {
                    // the cursor too, when a row threw or the database was closed
                    if (c != null) {
                        c.close();
                    }
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("getEventData error: " + e.getMessage());
                    }
                }
            }

            // Runs after the database is closed but still under the lock. updateEventData takes
            // the same monitor again, which Java's reentrant locks allow, and opens its own
            // database for each row.
            updateEventsFromJson(sentEvent);

            return sentEvent;
        }
    }

    /**
     * Gets the shared EventDbHelper for context, then trims an oversized file. A failure is only
     * logged; if getInstance throws, dbHelper keeps its previous value and later calls return
     * their empty results.
     */
    public void createDatabase() {
        if (context == null) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error("createDB mContext is null");
            }
            return;
        }
        try {
            dbHelper = EventDbHelper.getInstance(context);
            trimIfOversized();
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error("createDB error: " + e.getMessage());
            }
        }
    }

    /**
     * Only queues the work; the deletes run later on the executor under the name "updateDBData",
     * so the caller sees neither a result nor an error.
     */
    public void scheduleClearExpiredData(double expireModelTime) {
        TaskExecutor.getInstance().execute("updateDBData", new ClearExpiredTask(expireModelTime));
    }

    /**
     * Must run before any other call; the Context is kept for the helper and for sizing the
     * database file.
     */
    public void init(Context context) {
        this.context = context;
        createDatabase();
    }

    /**
     * Writes all five columns, including id, through SQLite REPLACE: a row with the same id, or
     * with the same unique data, is deleted and this one is inserted. Returns false for invalid
     * data, a missing helper or database, or a write error.
     */
    public boolean updateEventData(int id, String data, long time, int channelType, int updateSatu) {
        if (dbHelper == null)
            return false;
        if (!isValidData(data)) {
            return false;
        }
        boolean isScuess = false;
        synchronized (dbHelper) {
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return false;
            }
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("time", time);
                values.put("data", data);
                values.put("channel_type", channelType);
                values.put("status", updateSatu);
                mDb.replace("eventDataTable", null, values);
                isScuess = true;
            } catch (Exception e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("update error: " + e.getMessage());
                }
            } finally {
                try {
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("update error: " + e.getMessage());
                    }
                }
            }
            return isScuess;
        }
    }

    /**
     * Same as updateEventData but without id, so SQLite assigns a new autoincrement id. Saving
     * data that already exists replaces that row, which then gets a new id and the given status.
     */
    public boolean saveEventData(String data, long time, int channelType, int updateSatu) {
        if (dbHelper == null)
            return false;
        if (!isValidData(data)) {
            return false;
        }
        if (FunnyLog.isDebugEnabled()) {
            FunnyLog.warn("saveEventData time: " + time + ",type: " + channelType+"status: "+updateSatu+",data: " + data);
        }
        boolean isScuess = false;
        synchronized (dbHelper) {
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            if (mDb == null) {
                return false;
            }
            try {
                ContentValues values = new ContentValues();
                values.put("time", time);
                values.put("data", data);
                values.put("channel_type", channelType);
                values.put("status", updateSatu);
                mDb.replace("eventDataTable", null, values);
                isScuess = true;
            } catch (Exception e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.error("insertOrUpdate error: " + e.getMessage());
                }
            } finally {
                try {
                    mDb.close();
                } catch (Exception e) {
                    if (FunnyLog.isDebugEnabled()) {
                        FunnyLog.error("insertOrUpdate error: " + e.getMessage());
                    }
                }
            }
            return isScuess;
        }
    }

    /**
     * 获取db大小
     */
    public long getDatabaseSize() {
        long size = 0;
        try {
            if (context == null) {
                return size;
            }

            // Measures only the main file with the helper's database name; a missing file gives 0
            // from File.length.
            File databaseFile = context.getDatabasePath("funnyDB1");
            size = databaseFile.length();
        } catch (Exception e) {
        }
        return size;
    }

    public void trimIfOversized() {
        long size = getDatabaseSize();
        // The threshold is 32 × 1024 × 1024 = 33,554,432 bytes. One call deletes a single batch of
        // the oldest times, so a much larger file stays over the limit until the next check.
        if (size > 32 * 1024 * 1024) {
            cleanOldData(100);
        }
    }

    /**
     * Carries the cutoff to the executor thread; as a non-static inner class it calls
     * clearExpiredData on the enclosing manager.
     */
    class ClearExpiredTask implements Runnable {

        public ClearExpiredTask(double expireModelTime) {
            this.expireModelTime = expireModelTime;
        }

        double expireModelTime = 0;

        @Override
        public void run() {
            clearExpiredData(expireModelTime);
        }
    }
}

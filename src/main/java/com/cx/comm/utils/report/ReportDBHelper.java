package com.cx.comm.utils.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cx.pluginlib.helper.b.o;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What ReportUtils could not send: the general cache of report rows, one open-info row per package
 * and type (counted events of types 403 and 8, reported at most once a day), and start times.
 * Open-info methods leave out maps with no "key", such as the current event.
 */
public class ReportDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "report.db";
    private static final int DB_VERSION = 1;
    private static final String CACHE = "report_cache";
    private static final String OPEN_INFO = "open_info";
    private static final String START_INFO = "start_info";

    private static volatile ReportDBHelper instance;

    public static ReportDBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportDBHelper.class) {
                if (instance == null) {
                    instance = new ReportDBHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ReportDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CACHE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        db.execSQL("CREATE TABLE " + OPEN_INFO + " (key TEXT, type INTEGER, count INTEGER, report_time INTEGER, "
                + "update_time INTEGER, PRIMARY KEY (key, type))");
        db.execSQL("CREATE TABLE " + START_INFO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores each row in the general cache. */
    public synchronized void insertAll(List<? extends Map<String, ?>> list) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map<String, ?> row : list) {
            ContentValues values = new ContentValues();
            values.put("data", new JSONObject(row).toString());
            db.insert(CACHE, null, values);
        }
    }

    /** The rows of the general cache, oldest first. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> queryAll() {
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(CACHE, new String[]{"data"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                try {
                    list.add(ReportUtils.toHashMap(new JSONObject(cursor.getString(0))));
                } catch (JSONException ex) {
                    o.a("ReportDBHelper", "unreadable row: " + ex);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void deleteAll() {
        getWritableDatabase().delete(CACHE, null, null);
    }

    /** Counts one event of this type for pkg; a new row starts with count 1 and today's report time. */
    public synchronized void insertOpenInfo(String pkg, int type) {
        putOpenInfo(pkg, type, 1, today(), System.currentTimeMillis());
    }

    /** pkg's open-info rows, with the keys key, type, count, report_time and update_time. */
    public synchronized List<HashMap<String, Object>> queryOpenInfo(String pkg) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(OPEN_INFO,
                new String[]{"key", "type", "count", "report_time", "update_time"},
                "key = ?", new String[]{pkg}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("key", cursor.getString(0));
                row.put("type", cursor.getInt(1));
                row.put("count", cursor.getInt(2));
                row.put("report_time", cursor.getInt(3));
                row.put("update_time", cursor.getLong(4));
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void deleteInfo(List<? extends Map<String, ?>> list) {
        for (Map<String, ?> row : list) {
            if (row.containsKey("key")) {
                getWritableDatabase().delete(OPEN_INFO, "key = ? AND type = ?",
                        new String[]{String.valueOf(row.get("key")), String.valueOf(row.get("type"))});
            }
        }
    }

    /** Puts reported rows back with count 0 and today's report time. */
    public synchronized void updateOpenReportTime(List<? extends Map<String, ?>> list) {
        for (Map<String, ?> row : list) {
            if (row.containsKey("key")) {
                putOpenInfo(String.valueOf(row.get("key")), number(row, "type"), 0, today(), number(row, "update_time"));
            }
        }
    }

    /** Puts rows back as they were, adding their count onto an existing row. */
    public synchronized void insertAllOpenInfo(List<? extends Map<String, ?>> list) {
        for (Map<String, ?> row : list) {
            if (row.containsKey("key")) {
                putOpenInfo(String.valueOf(row.get("key")), number(row, "type"), number(row, "count"),
                        number(row, "report_time"), number(row, "update_time"));
            }
        }
    }

    public synchronized void insertStartInfo(String pkg, long time) {
        ContentValues values = new ContentValues();
        values.put("key", pkg);
        values.put("time", time);
        getWritableDatabase().insert(START_INFO, null, values);
    }

    /** Adds count onto the row of key and type, creating it with reportTime when there is none. */
    private void putOpenInfo(String key, long type, long count, long reportTime, long updateTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("type", type);
        values.put("count", 0);
        values.put("report_time", reportTime);
        values.put("update_time", updateTime);
        db.insertWithOnConflict(OPEN_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE " + OPEN_INFO + " SET count = count + ?, update_time = MAX(update_time, ?) WHERE key = ? AND type = ?",
                new Object[]{count, updateTime, key, type});
    }

    private static long number(Map<String, ?> row, String name) {
        return Long.parseLong(String.valueOf(row.get(name)));
    }

    private static int today() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }
}

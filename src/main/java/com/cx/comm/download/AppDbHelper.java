package com.cx.comm.download;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cx.pluginlib.helper.b.o;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues SQL statements and runs them one at a time on its own HandlerThread, so callers never
 * block on the database.
 */
public class AppDbHelper {


    private final int MSG_EXEC_SQL = 1;

    private HandlerThread mHandlerThread;
    private Handler mSubThreadHandler;


    private SQLiteDatabase db = null;

    private AtomicBoolean mExecSqlBoolean;
    private ArrayList<String> mSqlList;


    private AppDbHelper(SQLiteDatabase db) {
        // 另起的线程
        mHandlerThread = new HandlerThread(AppDbHelper.class.getSimpleName());
        mHandlerThread.start();
        mSubThreadHandler = new Handler(mHandlerThread.getLooper()) {

            public void handleMessage(Message msg) {
                AppDbHelper.this.handleMessage(msg);
            }
        };
        this.db = db;
        mExecSqlBoolean = new AtomicBoolean(false);
        mSqlList = new ArrayList<>();
    }

    /**
     * Runs the head of the queue, then posts itself again until the queue is empty. Only then is
     * the flag cleared, so the next addSql posts a fresh message. A failing statement is logged and
     * skipped, and the rest still run. With no db, statements are dropped. The queue and the flag
     * change only under the lock that addSql holds.
     */
    private void execSql() {
        if (mSqlList.size() != 0) {
            String sql;
            synchronized (this) {
                sql = mSqlList.remove(0);
            }
            if (db != null) {
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    o.a("aba", "exec sql--->" + sql);
                    e.printStackTrace();
                }
            }
            synchronized (this) {
                if (mSqlList.size() == 0) {
                    mExecSqlBoolean.set(false);
                } else {
                    mSubThreadHandler.sendEmptyMessage(MSG_EXEC_SQL);
                }
            }
        }
    }


    /**
     * Only the db passed on the first call is kept; later arguments are ignored.
     */
    public static AppDbHelper getInstance(SQLiteDatabase db) {
        if (instance == null) {
            synchronized (AppDbHelper.class) {
                if (instance == null) {
                    instance = new AppDbHelper(db);
                }
            }
        }
        return instance;
    }


    private static volatile AppDbHelper instance;

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EXEC_SQL:
                execSql();
                break;
            default:
                break;

        }
    }


    public synchronized void addSql(String sql) {
        if (!TextUtils.isEmpty(sql)) {
            // A statement equal to the last queued one is dropped, so only back-to-back duplicates
            // are skipped.
            if (sql.equals(mSqlList.size() == 0 ? "" : mSqlList.get(mSqlList.size() - 1))) {
                return;
            }
            mSqlList.add(sql);
            // The flag keeps a single message in flight while the queue is draining.
            if (!mExecSqlBoolean.get()) {
                mExecSqlBoolean.set(true);
                mSubThreadHandler.sendEmptyMessage(MSG_EXEC_SQL);
            }
        }
    }
}

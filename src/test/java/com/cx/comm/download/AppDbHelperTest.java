/*
 * Checks that AppDbHelper runs queued SQL statements in the order given and goes on after a
 * statement that fails. The statements are queued while the test holds a transaction. The test
 * then waits on the main looper until the last statement, which creates table done, has run.
 */
package com.cx.comm.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cx.comm.TestHost;
import com.cx.puse.PluginApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDbHelperTest {

    @Test
    public void runsStatementsInOrderSkippingFailuresAndRepeats() throws Exception {
        SQLiteDatabase db = PluginApplication.mAppContext.openOrCreateDatabase("apps.db", Context.MODE_PRIVATE, null);
        AppDbHelper helper = AppDbHelper.getInstance(db);
        // This insert is queued twice, yet only one game row is expected.
        String insert = "INSERT INTO " + DownloadTaskDb.Table.TABLE + " (key, version) VALUES ('game', '1.0')";
        // The open transaction holds the database, so the statements queue up behind the first.
        db.beginTransaction();
        helper.addSql(DownloadTaskDb.Table.CREATE);
        helper.addSql(insert);
        helper.addSql(insert);
        // Names a table that does not exist, so this statement fails. The insert and create after
        // it must still run.
        helper.addSql("INSERT INTO nowhere VALUES (1)");
        helper.addSql("INSERT INTO " + DownloadTaskDb.Table.TABLE + " (key, version) VALUES ('app', '2.0')");
        helper.addSql("CREATE TABLE done (x INT)");
        db.endTransaction();

        // Table done is created last, so once it exists every earlier statement has been handled.
        TestHost.idleUntil(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'done'", null) == 1);
        try (Cursor cursor = db.rawQuery("SELECT key, version FROM download_task ORDER BY _id", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("game", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("app", cursor.getString(0));
        }
    }
}

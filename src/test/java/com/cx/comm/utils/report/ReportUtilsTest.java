/*
 * Checks ReportUtils against TestHost's server. It covers which event and cached rows each report
 * carries and what stays in ReportDBHelper's cache after a refusal or a non-JSON reply. It also
 * covers how offline events are stored, how open events are counted and sent once a day, and what
 * the ad report holds. Each test gets a new TestHost and so a new database helper. nextReport
 * reads reports in order, and idleUntil waits for the database work that follows a reply.
 */
package com.cx.comm.utils.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;

import com.cx.ad.bean.SplashAdModel;
import com.cx.comm.TestHost;
import com.cx.puse.PluginApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportUtilsTest {

    private TestHost host;
    private ReportDBHelper db;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        db = ReportDBHelper.getInstance(PluginApplication.mAppContext);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Fills the general cache with install rows named old0, old1 and so on, to show how many
     * cached rows a report takes.
     */
    private void cache(int rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int n = 0; n < rows; n++) {
            Map<String, Object> row = new HashMap<>();
            row.put("pkg_name", "old" + n);
            row.put("type", ReportUtils.APP_INSTALL);
            list.add(row);
        }
        db.insertAll(list);
    }

    /**
     * Gives today as the eight-digit yyyyMMdd number, the form ReportDBHelper keeps in
     * report_time.
     */
    private static int today() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    @Test
    public void reportSendsEventAndCacheAndKeepsWhatFailed() throws Exception {
        // Installs com.game with channel org7 in its manifest meta-data, so the report can read
        // apk_org from the package.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = "com.game";
        game.applicationInfo.metaData = new Bundle();
        game.applicationInfo.metaData.putString("coop_chan", "org7");
        shadowOf(PluginApplication.mAppContext.getPackageManager()).installPackage(game);
        // With 51 cached rows, the first report carries 51 entries: the new event, then the 50
        // oldest rows starting with old0.
        cache(51);

        // A refused report puts the event and its rows back, leaving 51 + 1 = 52 rows in the
        // cache.
        host.reply = "{\"success\":false,\"err_code\":1}";
        ReportUtils.postReport("com.game", "1.0", ReportUtils.APP_INSTALL);
        JSONObject sent = host.nextReport("/report");
        assertEquals("device-1", sent.get("device_id"));
        JSONArray list = sent.getJSONArray("list");
        assertEquals(51, list.length());
        JSONObject event = list.getJSONObject(0);
        assertEquals("com.game", event.get("pkg_name"));
        assertEquals("org7", event.get("apk_org"));
        assertEquals(3, event.get("type"));
        // These two fields describe the reporting app itself, not the reported package.
        assertEquals("com.cx.comm", event.get("coop_name"));
        assertEquals("comm", event.get("coop_chan"));
        assertEquals("old0", list.getJSONObject(1).get("pkg_name"));
        TestHost.idleUntil(() -> db.queryAll().size() == 52);

        host.reply = "{\"success\":true,\"err_code\":0,\"service_time\":12345}";
        // On success the 50 sent rows leave the cache, so 52 - 50 = 2 remain, and service_time
        // 12345 is stored as a start time.
        ReportUtils.postReport("com.game", "1.0", "", ReportUtils.APP_START);
        assertEquals(51, host.nextReport("/report").getJSONArray("list").length());
        TestHost.idleUntil(() -> startTimes().contains(12345L));
        assertEquals(2, db.queryAll().size());

        // A non-JSON reply counts as a failure. The two cached rows and the new event stay, three
        // rows in all, with the event last.
        host.reply = "not json";
        ReportUtils.postReport("com.game", "1.0", "", ReportUtils.APP_INSTALL);
        assertEquals(3, host.nextReport("/report").getJSONArray("list").length());
        TestHost.idleUntil(() -> db.queryAll().size() == 3);
        assertEquals("com.game", db.queryAll().get(2).get("pkg_name"));
    }

    /**
     * Reads start_info directly, since ReportDBHelper offers no query for it.
     */
    private List<Long> startTimes() {
        List<Long> times = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT time FROM start_info", null)) {
            while (cursor.moveToNext()) {
                times.add(cursor.getLong(0));
            }
        }
        return times;
    }

    @Test
    public void offlineEventsAreCachedAndSentLater() throws Exception {
        // While offline nothing is sent. The download event goes to the general cache, and the
        // open event becomes an open-info row with count 1.
        TestHost.online(false);
        ReportUtils.postReport("com.game", "1.0", "org7", ReportUtils.APP_MANUAL_DOWNLOAD);
        ReportUtils.postReport("com.game", "1.0", "org7", ReportUtils.APP_USER_BROADCAST_OPEN);
        TestHost.idleUntil(() -> db.queryAll().size() == 1 && db.queryOpenInfo("com.game").size() == 1);
        assertEquals(1, openInfo("count"));

        TestHost.online(true);
        // Back online, the history report carries only the cached download event, type 2, and
        // empties the cache. The open-info row stays for its daily report.
        ReportUtils.postReportHistory();
        JSONArray list = host.nextReport("/report").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals(2, list.getJSONObject(0).get("type"));
        assertEquals(0, db.queryAll().size());
        assertEquals(1, db.queryOpenInfo("com.game").size());
    }

    @Test
    public void openEventsAreSentOnceADayWithTheirCount() throws Exception {
        // The first open is sent at once. A second open on the same day only raises the stored
        // count to 2 and sends nothing.
        ReportUtils.postReport("com.game", "1.0", "org7", ReportUtils.APP_USER_BROADCAST_OPEN);
        assertEquals(1, host.nextReport("/report").getJSONArray("list").length());
        ReportUtils.postReport("com.game", "1.0", "org7", ReportUtils.APP_USER_BROADCAST_OPEN);
        TestHost.idleUntil(() -> Integer.valueOf(2).equals(openInfo("count")));
        assertTrue(host.noMoreReports());

        // Moving report_time to an earlier day makes the next open due. It is sent together with
        // the counted row, count 2, as the second list entry.
        ContentValues yesterday = new ContentValues();
        yesterday.put("report_time", 20000101);
        db.getWritableDatabase().update("open_info", yesterday, null, null);
        ReportUtils.postReport("com.game", "1.0", "org7", ReportUtils.APP_USER_BROADCAST_OPEN);
        JSONArray list = host.nextReport("/report").getJSONArray("list");
        assertEquals(2, list.length());
        assertEquals(2, list.getJSONObject(1).get("count"));
        assertEquals(ReportUtils.APP_USER_BROADCAST_OPEN, list.getJSONObject(1).get("type"));
        // The row is taken out while it is sent, and put back afterwards.
        TestHost.idleUntil(() -> Integer.valueOf(0).equals(openInfo("count")));
        // The row comes back with today's report time, so later opens today are only counted.
        assertEquals(today(), openInfo("report_time"));
    }

    /**
     * Returns one field of com.game's first open-info row, or null when there is no row.
     */
    private Object openInfo(String name) {
        List<HashMap<String, Object>> rows = db.queryOpenInfo("com.game");
        return rows.isEmpty() ? null : rows.get(0).get(name);
    }

    @Test
    public void adReportSendsModelAndWholeCache() throws Exception {
        // The 60 cached rows plus the ad event give 61 entries, so the ad report takes the whole
        // cache.
        cache(60);
        SplashAdModel model = new SplashAdModel();
        // The model's b, c, g and i come back as pkg_name, apk_ver, apk_chan and dest_grp, and the
        // last argument comes back as area.
        model.b = "com.ad";
        model.c = "2.0";
        model.g = "adorg";
        model.i = "grp";
        ReportUtils.postReportAD(model, ReportUtils.APP_AD_SHOW, "splash");
        JSONArray list = host.nextReport("/report_ad").getJSONArray("list");
        assertEquals(61, list.length());
        JSONObject event = list.getJSONObject(0);
        assertEquals("com.ad", event.get("pkg_name"));
        assertEquals("2.0", event.get("apk_ver"));
        assertEquals("adorg", event.get("apk_chan"));
        assertEquals("grp", event.get("dest_grp"));
        assertEquals("splash", event.get("area"));
        assertEquals(6, event.get("type"));
    }
}

/*
 * Builds JSON event reports and hands each one, with rows cached through ReportDBHelper, to h.a as
 * a single "jsondata" parameter, running the work on a shared pool of three threads. postReport
 * and postReportAD build one item for the new event and add pending cached rows to the same "list"
 * array. They write rows back to the cache when f.f returns false or when the reply counts as a
 * failure. postReportHistory sends cached rows only. Every read-and-delete of the general cache
 * happens inside a block synchronized on the ReportDBHelper instance, and toHashMap turns an item
 * into the map form the cache stores.
 */
package com.cx.comm.utils.report;

import android.text.TextUtils;

import com.cx.ad.bean.SplashAdModel;
import com.cx.comm.provider.e;
import com.cx.comm.utils.c;
import com.cx.comm.utils.f;
import com.cx.comm.utils.h;
import com.cx.pluginlib.helper.b.i;
import com.cx.pluginlib.helper.b.o;
import com.cx.puse.PluginApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {
    /**
     * One pool serves all three report methods, so at most three reports run at once and later
     * ones wait in its queue; each method creates it again if it is null.
     */
    private static ExecutorService excutor = Executors.newFixedThreadPool(3);
    /**
     * 参数说明
     * 1、自动下载
     * 2、手动下载
     * 3、安装完成
     * 4、软件启动
     * 5、软件卸载
     * 6、广告展示
     * 7、广告点击
     * 8，软件开启服务的开启
     * 401 启动开始app
     * 402 用户点击打开进入的app
     * 403 用户点击强制广播打开的app
     * 404 正常打开设置界面
     * 405 正常使用解锁
     */
    public static final int APP_AUTO_DOWNLOAD = 1;
    public static final int APP_MANUAL_DOWNLOAD = 2;
    public static final int APP_INSTALL = 3;
    public static final int APP_START = 4;
    public static final int APP_UNINSTALL = 5;
    public static final int APP_AD_SHOW = 6;
    public static final int APP_AD_CLICK = 7;
    public static final int SERVICE_START = 8;
    /**
     * CALL_ZKAD_SDK is missing from the list above, and no branch in this class treats it
     * differently from other types.
     */
    public static final int CALL_ZKAD_SDK = 11;

    /**
     * APP_START and the 401 to 405 group are the types that also call insertStartInfo; 403 is also
     * grouped with SERVICE_START for the per-package open-info records.
     */
    public static final int APP_FIRST_START = 401;
    public static final int APP_USER_OPEN = 402;
    public static final int APP_USER_BROADCAST_OPEN = 403;
    public static final int APP_SETTING_OPEN = 404;
    public static final int APP_SCREEN_LOCK_OPEN = 405;

    /**
     * A null or empty pkg is dropped before any work is scheduled; otherwise e.f supplies the org
     * for that package and the four-argument overload does the rest.
     */
    public static void postReport(final String pkg, final String pkgVer, final int type) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        } else {
            postReport(pkg, pkgVer, e.f(PluginApplication.mAppContext, pkg), type);
        }
    }

    /**
     * type 为 403、8 时按打开记录入库，不写入普通缓存
     *
     * @param org 包渠道号
     */
    public static void postReport(final String pkg, final String pkgVer, final String org, final int type) {
        // Apart from the i.c call, the caller's thread only schedules the task below, so this
        // method returns before any cache access or request is made.
        i.c("test-lg", "==report==post report called, pkg=" + pkg + ", ver=" + pkgVer + ", org=" + org + ", type=" + type);
        if (excutor == null) {
            excutor = Executors.newFixedThreadPool(3);
        }

        excutor.execute(new Runnable() {
            @Override
            public void run() {
                // contentinfo holds the rows to write back if the send fails; openinfo holds the
                // open-info rows taken out for this send, and stays null on every other path.
                JSONObject jsonObj = new JSONObject();
                JSONObject jsonObjItem = null;
                List contentinfo = null;
                List openinfo = null;
                try {
                    // The envelope gets device_id and ver here, and its "list" only after the
                    // cached rows have been added.
                    jsonObj.put("device_id", com.cx.comm.utils.i.a().c());
                    jsonObj.put("ver", 10);
                    jsonObjItem = new JSONObject();
                    // Checked again because this overload can be called directly; returning here
                    // sends and stores nothing.
                    if (TextUtils.isEmpty(pkg)) {
                        return;
                    }
                    jsonObjItem.put("pkg_name", pkg);
                    jsonObjItem.put("apk_org", org);
                    jsonObjItem.put("apk_ver", pkgVer);
                    String coop_chan = c.b();
                    // org.json removes a key when put is given null, so the null check keeps
                    // coop_chan present as an empty string.
                    jsonObjItem.put("coop_chan", coop_chan == null ? "" : coop_chan);
                    jsonObjItem.put("dest_grp", c.e(PluginApplication.mAppContext));
                    jsonObjItem.put("apk_chan", "");
                    jsonObjItem.put("type", type);
                    jsonObjItem.put("unix_time", System.currentTimeMillis());

                    jsonObjItem.put("coop_ver", c.b(PluginApplication.mAppContext));
                    jsonObjItem.put("client_ver", 1);
                    jsonObjItem.put("coop_name", c.a(PluginApplication.mAppContext));
                    // A fresh event always counts as 1, while open-info rows resent below carry
                    // their own stored count.
                    jsonObjItem.put("count", 1);
                    JSONArray jsonArr = new JSONArray();
                    jsonArr.put(jsonObjItem);

                    // When f.f returns false nothing is sent. Types 403 and 8 are stored per
                    // package through insertOpenInfo, and every other type goes to the general
                    // cache as a one-row list. Start-type events also record the local time,
                    // because no server time is available here.
                    if (!f.f(PluginApplication.mAppContext)) {
                        o.b("test-lg", "ReportUtils->has no network to report.");
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>(1);
                        list.add(toHashMap(jsonObjItem));
                        if (type == APP_USER_BROADCAST_OPEN || type == SERVICE_START) {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertOpenInfo(pkg, type);
                        } else {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(list);
                        }
                        if (type == APP_START || type == APP_FIRST_START || type == APP_USER_OPEN
                                || type == APP_USER_BROADCAST_OPEN || type == APP_SETTING_OPEN || type == APP_SCREEN_LOCK_OPEN) {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertStartInfo(pkg, System.currentTimeMillis());
                        }

                        return;
                    }

                    // Types 403 and 8 never read the general cache. The request carries the new
                    // item plus one item for each stored open-info row of this package that was
                    // not reported today.
                    if (type == APP_USER_BROADCAST_OPEN || type == SERVICE_START) {
                        contentinfo = ReportDBHelper.getInstance(PluginApplication.mAppContext).queryOpenInfo(pkg);
                        o.b("test-lg", "queryOpenInfo-->" + contentinfo.toString());
                        // No stored row: the event is recorded in the open-info store and still
                        // sent, with contentinfo left as the empty list.
                        if (contentinfo.size() <= 0) {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertOpenInfo(pkg, type);
                        } else {
                            for (Iterator iter = contentinfo.iterator(); iter.hasNext(); ) {
                                HashMap lastmap = (HashMap) iter.next();
                                // Both sides are eight-digit year-month-day integers in the
                                // default time zone, so equality means the same calendar day.
                                String nowTime = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
                                int nowTimeInt = Integer.parseInt(nowTime);
                                int lastTimeInt = Integer.parseInt(String.valueOf(lastmap.get("report_time")));
                                o.b("test-lg", "queryOpenInfo-->lastReportTime==" + lastTimeInt + " --isInsert:" + (nowTimeInt == lastTimeInt));
                                // A row already reported today stores the event once more and ends
                                // the whole task, so nothing is sent and no start info is
                                // recorded, even if later rows are older.
                                if (nowTimeInt == lastTimeInt) {
                                    ReportDBHelper.getInstance(PluginApplication.mAppContext).insertOpenInfo(pkg, type);
                                    return;
                                } else {
                                    // An older row with a count above zero becomes an extra list
                                    // item: it copies every key of the new item and then takes
                                    // type, count, unix_time (from update_time) and pkg_name (from
                                    // key) from the row. A row with a count of zero or less is
                                    // removed from contentinfo, so it is neither sent nor deleted.
                                    int lastCount = Integer.parseInt(String.valueOf(lastmap.get("count")));
                                    if (lastCount > 0) {
                                        JSONObject obj = new JSONObject();
                                        // The map is built only to get the new item's key set.
                                        HashMap top_data = toHashMap(jsonObjItem);
                                        for (Object key : top_data.keySet()) {
                                            obj.put(key.toString(), jsonObjItem.get((String) key));
                                        }
                                        // 类型、次数、时间和包名使用记录下来的值
                                        obj.put("type", lastmap.get("type"));
                                        obj.put("count", lastmap.get("count"));
                                        obj.put("unix_time", lastmap.get("update_time"));
                                        obj.put("pkg_name", lastmap.get("key"));
                                        jsonArr.put(obj);
                                    } else {
                                        iter.remove();
                                    }
                                }
                            }
                            // Only the rows left in contentinfo, the ones being sent, are deleted;
                            // after the reply they are either passed to updateOpenReportTime or
                            // inserted again.
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).deleteInfo(contentinfo);
                            // 上报结果返回后据此更新或恢复打开记录
                            openinfo = contentinfo;
                        }
                    } else {
                        // Read and cleared under the helper's lock, so no row is written in between.
                        synchronized (ReportDBHelper.getInstance(PluginApplication.mAppContext)) {
                            contentinfo = ReportDBHelper.getInstance(PluginApplication.mAppContext).queryAll();

                            // An empty cache leaves the list holding only the new item.
                            if (contentinfo.size() > 0) {
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).deleteAll();
                                // One request carries the new event plus at most the first 50 cached
                                // rows, and only these are written back when it fails.
                                if (contentinfo.size() <= 50) {
                                    for (Iterator iter = contentinfo.iterator(); iter.hasNext(); ) {
                                        Map map = (Map) iter.next();
                                        JSONObject obj = new JSONObject();
                                        @SuppressWarnings("rawtypes")
                                        Iterator it = map.keySet().iterator();
                                        while (it.hasNext()) {
                                            Object key = it.next();
                                            obj.put(key.toString(), map.get(key));
                                        }
                                        jsonArr.put(obj);
                                    }
                                } else {
                                    // For example, with 120 cached rows, rows 0 to 49 join the
                                    // request, the other 70 are inserted again at once, and
                                    // contentinfo shrinks to the 50 sent.
                                    for (int i = 0; i < 50; i++) {
                                        Map map = (Map) contentinfo.get(i);
                                        JSONObject obj = new JSONObject();
                                        Iterator it = map.keySet().iterator();
                                        while (it.hasNext()) {
                                            Object key = it.next();
                                            obj.put(key.toString(), map.get(key));
                                        }
                                        jsonArr.put(obj);
                                    }
                                    // The rows past the first 50 go back to the cache for a later report.
                                    ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo.subList(50, contentinfo.size()));
                                    contentinfo = contentinfo.subList(0, 50);
                                }
                            }
                        }
                    }
                    o.b("test-lg", "ReportUtils->获取缓存数据= " + contentinfo.size());
                    jsonObj.put("list", jsonArr);
                    // The new item joins contentinfo only after the body is built, so on the
                    // general path a failed send writes it to the cache along with the rows it
                    // travelled with.
                    contentinfo.add(toHashMap(jsonObjItem));
                } catch (Exception e) {
                    e.printStackTrace();
                    o.b("test-lg", "==report==e=" + e.toString());
                    // An exception while building leaves jsonObj null, which skips the send below.
                    jsonObj = null;
                }
                if (jsonObj != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The whole envelope travels as one string under the single parameter
                    // jsondata.
                    params.put("jsondata", jsonObj.toString());
                    o.b("test-lg", "==report==ReportUtils, url-->" + com.cx.comm.utils.e.k + params);
                    // postReportHistory uses the same target, e.k, while postReportAD uses e.m.
                    String ret = h.a(com.cx.comm.utils.e.k, params);

                    o.b("test-lg", "==report==ReportUtils, result-->" + ret);
                    // Local time is the default; only a successful reply that carries service_time
                    // replaces it.
                    long serviceTime = System.currentTimeMillis();
                    try {
                        if (TextUtils.isEmpty(ret)) {
                            // 空结果按上报失败处理
                            ret = "{}";
                        }
                        // A reply that is not JSON is a failure as well. This method judges the
                        // reply by "success", while the other two use err_code.
                        JSONObject retObj;
                        try {
                            retObj = new JSONObject(ret);
                        } catch (JSONException notJson) {
                            retObj = new JSONObject();
                        }
                        // optBoolean reads a missing success key as false, so an empty reply
                        // (turned into {}) and a non-JSON reply both take this branch.
                        if (!retObj.optBoolean("success")) {
                            o.b("test-lg", "ReportUtils-->上报失败，入库== " + contentinfo.size());

                            // For 403 and 8 the new event goes back to the open-info store and the
                            // rows taken for this send are restored through insertAllOpenInfo.
                            // Every other type writes contentinfo, meaning the sent cached rows
                            // plus the new item, back to the general cache.
                            if (type == APP_USER_BROADCAST_OPEN || type == SERVICE_START) {
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).insertOpenInfo(pkg, type);
                                if (openinfo != null && openinfo.size() > 0) {
                                    ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAllOpenInfo(openinfo);
                                }
                            } else {
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                            }
                        } else {
                            o.b("test-lg", "ReportUtils-->上报成功,更新数据库");
                            // Only the open-info path has rows to pass to updateOpenReportTime; on
                            // the general path, success simply leaves the cache without the rows
                            // that were sent.
                            if ((type == APP_USER_BROADCAST_OPEN || type == SERVICE_START) && openinfo != null && openinfo.size() > 0) {
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).updateOpenReportTime(openinfo);
                            }
                            serviceTime = retObj.optLong("service_time", serviceTime);
                        }
                    } catch (Exception e) {
                        // An exception here writes contentinfo to the general cache whatever the
                        // type is, including 403 and 8.
                        o.b("test-lg", "ReportUtils->上报失败，入库= " + contentinfo.size());
                        ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(
                                contentinfo);
                        o.b("test-lg", "==report==e=" + e.toString());
                        e.printStackTrace();
                    } finally {
                        // Runs on success and on failure alike. Start-type events store
                        // serviceTime, which is the server's service_time when a successful reply
                        // gave one and the local time otherwise; SERVICE_START is not part of this
                        // group.
                        if (type == APP_START
                                || type == APP_FIRST_START || type == APP_USER_BROADCAST_OPEN
                                || type == APP_USER_OPEN || type == APP_SETTING_OPEN || type == APP_SCREEN_LOCK_OPEN) {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertStartInfo(pkg, serviceTime);
                        }
                    }
                }
            }
        });
    }

    /**
     * A null model is ignored. Otherwise an ad item carrying area is built and sent to e.m
     * together with every cached general row, with no 50-row cap, and the reply is judged by
     * err_code.
     */
    public static void postReportAD(final SplashAdModel model, final int type, final String area) {

        if (model != null) {
            o.b("print-mj-ad", "pkgName=" + model.e + ", pkg=" + model.b + ", type=" + type + ", area=" + area);
            if (excutor == null) {
                excutor = Executors.newFixedThreadPool(3);
            }

            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    // contentinfo stays null only if building fails before the cache read, and in
                    // that case nothing is sent.
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObjItem = null;
                    List contentinfo = null;
                    try {
                        jsonObj.put("device_id", com.cx.comm.utils.i.a().c());
                        jsonObj.put("ver", 10);

                        JSONArray jsonArr = new JSONArray();
                        jsonObjItem = new JSONObject();

                        jsonObjItem.put("type", type);
                        jsonObjItem.put("area", area);
                        jsonObjItem.put("pkg_name", model.b);
                        jsonObjItem.put("apk_ver", model.c);
                        jsonObjItem.put("dest_grp", model.i);
                        jsonObjItem.put("apk_chan", model.g);

                        String coop_chan = c.b();
                        jsonObjItem.put("coop_chan", coop_chan == null ? "" : coop_chan);
                        jsonObjItem.put("coop_name", c.a(PluginApplication.mAppContext));
                        jsonObjItem.put("coop_ver", c.b(PluginApplication.mAppContext));
                        jsonObjItem.put("client_ver", 1);
                        jsonObjItem.put("unix_time", System.currentTimeMillis());

                        jsonArr.put(jsonObjItem);
                        // When f.f returns false the ad item goes to the general cache as a
                        // one-row list and the task ends.
                        if (!f.f(PluginApplication.mAppContext)) {
                            o.b("test-lg", "has no network to report.");
                            List<Map<String, String>> list = new ArrayList<Map<String, String>>(1);
                            list.add(toHashMap(jsonObjItem));
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(list);
                            return;
                        }

                        // Read and cleared under the helper's lock, so no row is written in between.
                        synchronized (ReportDBHelper.getInstance(PluginApplication.mAppContext)) {
                            contentinfo = ReportDBHelper.getInstance(PluginApplication.mAppContext).queryAll();
                            o.b("print-mj-ad", "获取缓存数据 == " + contentinfo.size());
                            if (contentinfo.size() > 0) {
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).deleteAll();
                                for (Iterator iter = contentinfo.iterator(); iter.hasNext(); ) {
                                    Map map = (Map) iter.next();
                                    JSONObject obj = new JSONObject();
                                    @SuppressWarnings("rawtypes")
                                    Iterator it = map.keySet().iterator();
                                    while (it.hasNext()) {
                                        Object key = it.next();
                                        obj.put(key.toString(), map.get(key));
                                    }
                                    jsonArr.put(obj);
                                }
                            }
                        }

                        jsonObj.put("list", jsonArr);

                        // Added after the body is built so that a failure restores the ad item
                        // along with the cached rows.
                        contentinfo.add(toHashMap(jsonObjItem));
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonObj = null;
                    }
                    if (jsonObj != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("jsondata", jsonObj.toString());
                        o.b("print-mj-ad", "ReportUtils.jsonParams=" + jsonObj);
                        String ret = h.a(com.cx.comm.utils.e.m, params);
                        try {
                            // A null reply, a nonzero err_code or an unparseable reply all restore
                            // contentinfo; a missing err_code reads as 0 and counts as success.
                            // For example, an empty string reply throws JSONException and is
                            // restored.
                            if (ret != null) {
                                JSONObject retObj = new JSONObject(ret);
                                int errcode = retObj.optInt("err_code");
                                if (errcode != 0) {
                                    o.b("test-lg", "上报失败  入库 == " + contentinfo.size());
                                    ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                                }
                            } else {
                                o.b("test-lg", "上报失败  入库 == " + contentinfo.size());
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                            }
                        } catch (JSONException e) {
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * f.f is checked on the caller's thread, before any task is queued. Only cached general rows
     * are sent, with no new event and no row cap.
     */
    public static void postReportHistory() {
        if (!f.f(PluginApplication.mAppContext)) {
            o.b("test-lg", "has no network to report.");
            return;
        }
        if (excutor == null) {
            excutor = Executors.newFixedThreadPool(3);
        }
        excutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObj = new JSONObject();
                List contentinfo = null;
                // isSend stays false when the cache is empty, so no request goes out with an
                // envelope that lacks a list.
                boolean isSend = false;
                try {
                    jsonObj.put("device_id", com.cx.comm.utils.i.a().c());
                    jsonObj.put("ver", 10);

                    JSONArray jsonArr = new JSONArray();

                    // Read and cleared under the helper's lock, so no row is written in between.
                    synchronized (ReportDBHelper.getInstance(PluginApplication.mAppContext)) {
                        contentinfo = ReportDBHelper.getInstance(PluginApplication.mAppContext).queryAll();
                        o.b("test-lg", "获取缓存数据 == " + contentinfo.size());
                        if (contentinfo.size() > 0) {
                            isSend = true;
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).deleteAll();
                            for (Iterator iter = contentinfo.iterator(); iter.hasNext(); ) {
                                Map map = (Map) iter.next();
                                JSONObject obj = new JSONObject();
                                @SuppressWarnings("rawtypes")
                                Iterator it = map.keySet().iterator();
                                while (it.hasNext()) {
                                    Object key = it.next();
                                    obj.put(key.toString(), map.get(key));
                                }
                                jsonArr.put(obj);
                            }
                            jsonObj.put("list", jsonArr);
                            isSend = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonObj = null;
                }
                // Failures are judged the same way as in postReportAD: a null reply, a nonzero
                // err_code or an unparseable reply write all sent rows back.
                if (isSend && jsonObj != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("jsondata", jsonObj.toString());
                    o.b("test-lg", "上报 == " + com.cx.comm.utils.e.k + params);
                    String ret = h.a(com.cx.comm.utils.e.k, params);

                    try {
                        if (ret != null) {
                            JSONObject retObj = new JSONObject(ret);
                            int errcode = retObj.optInt("err_code");
                            if (errcode != 0) {
                                o.b("test-lg", "上报失败  入库 == " + contentinfo.size());
                                ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                            }
                        } else {
                            o.b("test-lg", "上报失败  入库 == " + contentinfo.size());
                            ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                        }
                    } catch (JSONException e) {
                        ReportDBHelper.getInstance(PluginApplication.mAppContext).insertAll(contentinfo);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Makes a one-level copy of the object's keys, with values fetched by opt, so nested objects
     * and arrays are shared and not copied. An empty object gives an empty map, and key order
     * follows HashMap, not the JSON.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static HashMap toHashMap(JSONObject jsonObject) {
        HashMap map = new HashMap();
        Iterator keys = jsonObject.keys();
        while (true) {
            if (!keys.hasNext())
                return map;
            String key = String.valueOf(keys.next());
            map.put(key, jsonObject.opt(key));
        }
    }
}

/*
 * Exercises DownloadManager and DownloadTask against TestHost's server. It covers a finished
 * download, a failed move, stopping and replacing tasks, finding and forgetting tasks, and a
 * missing URL. Tasks are grouped under a name and found by their bean's key. Statuses records each
 * status in order along with the last description. Each test gets a new server, and files go to a
 * temporary folder.
 */
package com.cx.comm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cx.comm.TestHost;
import com.cx.comm.utils.report.ReportUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestHost host;
    /**
     * Is a shared instance across tests, and each test uses keys of its own.
     */
    private final DownloadManager manager = DownloadManager.getInstance();

    /** Records the statuses that a task reports. */
    static class Statuses implements DownloadTask.OnDownloadListenerForWhere<DownloadBean> {
        /**
         * Is synchronized so that statuses appended from one thread and read from another do not
         * clash.
         */
        final List<Integer> list = Collections.synchronizedList(new ArrayList<>());
        Object lastDesc;

        @Override
        public void onWhereCallback(int status, DownloadBean obj, Object desc) {
            list.add(status);
            lastDesc = desc;
        }

        int count(int status) {
            return Collections.frequency(list, status);
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a version 1.2 APK bean with org org9. A null path leaves the URL null. The assertions
     * show the saved name as key_version.apk, for example my_game_1.2.apk.
     */
    private DownloadBean bean(String key, String path) {
        DownloadBean bean = new DownloadBean();
        bean.setKey(key);
        bean.setVersion("1.2");
        bean.setPostfix(DownloadBean.POSTFIX_APK);
        bean.setUrl(path == null ? null : host.url(path));
        bean.setOrg("org9");
        return bean;
    }

    @Test
    public void downloadEndsInTheFileAndReportsIt() throws Exception {
        // Another download runs meanwhile under a key with the same start.
        Statuses other = new Statuses();
        // The slow download keeps my_app in the group while my_game, whose key starts the same
        // way, runs and finishes.
        manager.addTask("home", new DownloadTask<>("home", folder.getRoot().getPath(), bean("my_app", "/slow"), other));
        TestHost.idleUntil(() -> other.count(DownloadBean.STATUS_LOADING) > 0);
        Statuses statuses = new Statuses();
        DownloadTask<DownloadBean> task = new DownloadTask<>("home", folder.getRoot().getPath(), bean("my_game", "/file"), statuses);
        manager.addTask("home", task);
        // The manager drops a task once it ends, so a null lookup means my_game is done.
        TestHost.idleUntil(() -> manager.getTaskWref("home", "my_game") == null);
        manager.stopTask("home", "my_app");

        assertEquals(DownloadBean.STATUS_WAITING, (int) statuses.list.get(0));
        assertTrue(statuses.count(DownloadBean.STATUS_LOADING) > 0);
        // The last status must be success, with the saved file as its description and the server's
        // bytes as its content.
        assertEquals(DownloadBean.STATUS_SUCCESS, (int) statuses.list.get(statuses.list.size() - 1));
        File saved = new File(folder.getRoot(), "my_game_1.2.apk");
        assertEquals(saved, statuses.lastDesc);
        assertArrayEquals(host.file, Files.readAllBytes(saved.toPath()));

        // One report follows the download, carrying the bean's key as package, the manual-download
        // type and the bean's org as apk_org.
        JSONArray list = host.nextReport("/report").getJSONArray("list");
        JSONObject event = list.getJSONObject(0);
        assertEquals("my_game", event.get("pkg_name"));
        assertEquals(ReportUtils.APP_MANUAL_DOWNLOAD, event.get("type"));
        assertEquals("org9", event.get("apk_org"));

        // A download that can't be moved to its path ends in an error, and is not reported.
        new File(folder.getRoot(), "held_1.2.apk").mkdir();
        Statuses held = new Statuses();
        manager.addTask("home", new DownloadTask<>("home", folder.getRoot().getPath(), bean("held", "/file"), held));
        TestHost.idleUntil(() -> manager.getTaskWref("home", "held") == null);
        assertEquals(DownloadBean.STATUS_ERROR, (int) held.list.get(held.list.size() - 1));
        assertEquals(0, held.count(DownloadBean.STATUS_SUCCESS));
        assertTrue(host.noMoreReports());
    }

    @Test
    public void stopCancelsOnce() throws Exception {
        Statuses first = new Statuses();
        DownloadTask<DownloadBean> stopped = new DownloadTask<>("home", folder.getRoot().getPath(), bean("a", "/slow"), first);
        manager.addTask("home", stopped);
        // Waits until the slow download is really loading before stopping it.
        TestHost.idleUntil(() -> first.count(DownloadBean.STATUS_LOADING) > 0);
        assertTrue(manager.stopTask("home", "a"));
        // The second stop of the same key returns false because the first stop removed the task.
        assertFalse(manager.stopTask("home", "a"));

        // A task added under a running key stops the old one.
        Statuses again = new Statuses();
        Statuses replaced = new Statuses();
        manager.addTask("home", new DownloadTask<>("home", folder.getRoot().getPath(), bean("b", "/slow"), again));
        DownloadTask<DownloadBean> newer = new DownloadTask<>("home", folder.getRoot().getPath(), bean("b", "/slow"), replaced);
        manager.addTask("home", newer);
        // The stopped task's finish does not take the newer one out of the group.
        TestHost.idleUntil(() -> replaced.count(DownloadBean.STATUS_LOADING) > 0);
        // Gives the replaced task time to finish, then drains the looper once, so its end is
        // handled before checking that newer still holds the key.
        Thread.sleep(500);
        TestHost.idleUntil(() -> true);
        assertSame(newer, manager.getTaskWref("home", "b").get());
        manager.stopTasks("home");

        // Waits for the stopped downloads to wind down before counting their statuses.
        Thread.sleep(500);
        TestHost.idleUntil(() -> replaced.count(DownloadBean.STATUS_CANCELLED) > 0);
        // Each of the three tasks must report cancelled exactly once and never report error or
        // success.
        for (Statuses statuses : new Statuses[]{first, again, replaced}) {
            assertEquals(1, statuses.count(DownloadBean.STATUS_CANCELLED));
            assertEquals(0, statuses.count(DownloadBean.STATUS_ERROR) + statuses.count(DownloadBean.STATUS_SUCCESS));
        }
        assertNull(manager.getTaskWref("home", "b"));

        // Started again, a stopped task reports its errors.
        host.close();
        // With the server closed, the restarted download cannot connect. Exactly one error must
        // reach the first listener.
        stopped.start(null, null);
        TestHost.idleUntil(() -> first.count(DownloadBean.STATUS_ERROR) == 1);
    }

    @Test
    public void findsAndForgetsTasks() {
        Statuses statuses = new Statuses();
        DownloadTask<DownloadBean> task = new DownloadTask<>("list", folder.getRoot().getPath(), bean("c", null), statuses);
        manager.addTask("list", task);
        // The holder returned for a key gives back the very task that was added. An unknown or
        // deleted key gives null.
        assertSame(task, manager.getTaskWref("list", "c").get());
        assertNull(manager.getTaskWref("list", "other"));
        manager.deleteTask("list", "c");
        assertNull(manager.getTaskWref("list", "c"));
    }

    @Test
    public void noUrlGivesError() {
        Statuses statuses = new Statuses();
        DownloadTask<DownloadBean> task = new DownloadTask<>("list", folder.getRoot().getPath(), bean("d", null), statuses);
        // Without a URL, start returns false and at once reports a single error. That error
        // carries a Throwable with the message shown.
        assertFalse(task.start(null, null));
        assertEquals(Collections.singletonList(DownloadBean.STATUS_ERROR), statuses.list);
        assertEquals("maybe url is empty!", ((Throwable) statuses.lastDesc).getMessage());
    }
}

package example;

import android.provider.Settings;

import com.cx.comm.TestHost;
import com.cx.comm.download.DownloadBean;
import com.cx.comm.download.DownloadManager;
import com.cx.comm.download.DownloadTask;
import com.cx.puse.PluginApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, left out of the default test run: downloads -Durl into -Ddir through DownloadManager,
 * prints each status and the saved path, and waits for the download report to reach the report
 * server (by default the stand-in, stubs/report_server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    private static final String[] STATUS = {"DEFAULT", "WAITING", "STARTED", "LOADING", "SUCCESS", "FINISHED", "CANCELLED", "ERROR"};

    @Test
    public void download() throws Exception {
        // The device's part: an id and a connected network.
        Settings.Secure.putString(PluginApplication.mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        TestHost.online(true);

        DownloadBean bean = new DownloadBean();
        bean.setKey("example");
        bean.setVersion("1.0");
        bean.setPostfix(DownloadBean.POSTFIX_APK);
        bean.setUrl(System.getProperty("url"));
        DownloadTask.OnDownloadListenerForWhere<DownloadBean> listener = (status, downloadBean, desc) ->
                System.out.println(STATUS[status] + (status == DownloadBean.STATUS_LOADING ? " " + downloadBean.getProgress() + "%" : "")
                        + (desc instanceof Throwable ? " " + desc : ""));
        DownloadManager.getInstance().addTask("example", new DownloadTask<>("example", System.getProperty("dir"), bean, listener));
        TestHost.idleUntil(() -> DownloadManager.getInstance().getTaskWref("example", "example") == null);
        System.out.println("saved: " + bean.getPath());

        // ReportUtils logs the report server's reply.
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("test-lg").stream()
                .anyMatch(log -> log.msg.startsWith("==report==ReportUtils, result-->")));
        ShadowLog.getLogsForTag("test-lg").stream().filter(log -> log.msg.startsWith("==report==ReportUtils, result-->"))
                .forEach(log -> System.out.println("report: " + log.msg.substring(log.msg.indexOf("-->") + 3)));
    }
}

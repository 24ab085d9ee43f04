/*
 * Plays the device and the network around the code under test. It sets ANDROID_ID and the network
 * state, runs an HTTP server on a free local port and points both report addresses at it. It also
 * clears ReportDBHelper's singleton. Server threads queue each report for nextReport and
 * noMoreReports to read in arrival order. Other paths serve a fixed file or a slow stream. Tests
 * build one per test and close it to stop the server.
 */
package com.cx.comm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.cx.comm.utils.e;
import com.cx.comm.utils.report.ReportDBHelper;
import com.cx.puse.PluginApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The test's side of the host: the device's part (ANDROID_ID, network) and a server on 127.0.0.1
 * that serves /file, a never-ending /slow download, and takes reports on /report and /report_ad.
 * Each test is a new device, with a new report database.
 */
public class TestHost implements AutoCloseable {

    /**
     * Holds 64 KB of random bytes. They are seeded with 7 in the constructor, so every run serves
     * the same content.
     */
    public final byte[] file = new byte[64 * 1024];
    /**
     * Is the body of every report reply. Tests change it to make the server refuse, accept or
     * answer with non-JSON. It is volatile because server threads read it.
     */
    public volatile String reply = "{\"success\":true,\"err_code\":0,\"service_time\":12345}";
    /**
     * Each entry is {path, decoded jsondata}. Server threads add entries and the test thread takes
     * them.
     */
    private final BlockingQueue<String[]> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TestHost() throws Exception {
        new Random(7).nextBytes(file);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        // Both report addresses must point here before any report is sent.
        e.k = url("/report");
        e.m = url("/report_ad");
        Settings.Secure.putString(PluginApplication.mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        online(true);
        // Clearing the singleton by reflection makes the next getInstance build a new helper,
        // rather than reuse the previous test's helper.
        Field instance = ReportDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) PluginApplication.mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The jsondata of the next report sent to path, waiting up to 10 s; null when none came. */
    public JSONObject nextReport(String path) throws Exception {
        String[] report = reports.poll(10, TimeUnit.SECONDS);
        if (report == null) {
            return null;
        }
        // A report sent to the other path fails the test instead of being skipped.
        if (!report[0].equals(path)) {
            fail("report sent to " + report[0]);
        }
        return new JSONObject(report[1]);
    }

    public boolean noMoreReports() throws InterruptedException {
        // Waits 300 ms, so a report arriving later than that is not caught.
        return reports.poll(300, TimeUnit.MILLISECONDS) == null;
    }

    /** Runs the main looper, where xUtils posts its callbacks, until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round runs the queued main-looper tasks, then checks done, then sleeps 10 ms.
        // Because done is checked after idling, idleUntil(() -> true) drains the looper once and
        // returns.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/report")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Keeps the text after the first jsondata= and URL-decodes it. Any field after
            // jsondata would be kept as part of it.
            reports.add(new String[]{path, URLDecoder.decode(body.substring(body.indexOf("jsondata=") + 9), "UTF-8")});
            send(exchange, reply.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/slow")) {
            // Announces 1 << 30 bytes (1 GB), far more than the at most 200 KB sent, so the client
            // never sees the download complete.
            exchange.sendResponseHeaders(200, 1 << 30);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) { // 10 s at most, or until the client goes
                    out.write(file, 0, 1024);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException gone) {
                // A client that goes away makes a write fail. Closing the exchange then ends it.
                exchange.close();
            }
        } else {
            send(exchange, file);
        }
    }

    /**
     * Sends a fixed-length 200 reply. Closing the body stream completes the exchange.
     */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges in progress. Later requests to this port
        // cannot connect.
        server.stop(0);
    }
}

/*
 * Tests HTTP GET, a queued file downloader with digest checks, a chunked download cut short, and
 * an APK updater dialog flow. Where two copies of a class exist, each test runs against both.
 * Responses come from a LocalServer serving byte arrays by path, or from a raw socket in the
 * cut-short case. Results arrive on the main looper or from background threads, so the tests wait
 * with idleUntil before asserting.
 */
package com.fendezo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.fendezo.app.AppTestCase;
import com.fendezo.app.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** HttpRequest, DownLoadQue and UpdateAPK of com.fendezo.net, and the copies in com.evtalix.h5qp.gtea.net. */
@RunWith(RobolectricTestRunner.class)
public class NetLibraryTest {

    @Test
    public void getBothFormsReturnTheResponse() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/q", "pong\n\nagain".getBytes());
            List<Message> got = new ArrayList<>();
            // A Message is recycled after handleMessage returns, so a copy is kept.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    got.add(Message.obtain(msg));
                }
            };
            // LinkedHashMap keeps insertion order, so the query string is expected exactly as
            // a=1&b=x.
            Map<String, String> query = new LinkedHashMap<>();
            query.put("a", "1");
            query.put("b", "x");
            HttpRequest.Get(handler, server.url("/q"), 3000);
            com.evtalix.h5qp.gtea.net.HttpRequest.Get(handler, server.url("/q"), 3000);
            HttpRequest.Get(handler, server.url("/q"), query, 3000);
            com.evtalix.h5qp.gtea.net.HttpRequest.Get(handler, server.url("/q"), query, 3000);
            HttpRequest.Get(handler, server.url("/none"), 3000);
            com.evtalix.h5qp.gtea.net.HttpRequest.Get(handler, server.url("/none"), 3000);
            // Of the six calls, the four to /q should succeed and the two to /none should fail;
            // the counts use this package's constants for messages from both classes.
            AppTestCase.idleUntil(() -> got.size() == 6);
            assertEquals(2, got.stream().filter(msg -> msg.what == HttpRequest.EVE_RET_ERR).count());
            for (Message msg : got) {
                if (msg.what == HttpRequest.EVE_RET_OK) {
                    // The body's line breaks are expected to be dropped: "pong\n\nagain" comes
                    // back as "pongagain".
                    assertEquals("pongagain", msg.getData().getString("response"));
                }
            }
            // Only the two calls given the map carry the query.
            assertEquals(2, server.requests().stream().filter(r -> r.equals("GET /q?a=1&b=x")).count());
        }
    }

    /** A queue that records what its hooks are told. */
    static class Recorder extends DownLoadQue {
        final List<String> log = new ArrayList<>();
        /**
         * lastOk and lastAll keep only the byte counts from the most recent progress call.
         */
        int lastOk;
        int lastAll;

        @Override
        protected void OnDownFileSize(int oksize, int allsize, int oktasknum, int alltasknum) {
            lastOk = oksize;
            lastAll = allsize;
        }

        @Override
        protected void DownOK(String name, String loc) {
            log.add("ok " + name);
        }

        @Override
        protected void DownFailed(String name) {
            log.add("failed " + name);
        }

        @Override
        protected void DownCompleted() {
            log.add("completed");
        }
    }

    @Test
    public void queueDownloadsChecksMd5AndReportsFailure() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/dl/";
        try (LocalServer server = new LocalServer()) {
            server.files.put("/a.txt", "abc".getBytes());
            server.files.put("/b.txt", "hello".getBytes());
            Recorder queue = new Recorder();
            // The size given with each task matches its file, 3 bytes and 5 bytes, so final
            // progress is 3 + 5 = 8 of 8.
            queue.AddTask(server.url("/a.txt"), "a", dir + "a.txt", "900150983cd24fb0d6963f7d28e17f72", 3);
            // The sub folder does not exist beforehand, so the queue must create missing parent
            // folders.
            queue.AddTask(server.url("/b.txt"), "b", dir + "sub/b.txt", "5d41402abc4b2a76b9719d911017c592", 5);
            queue.Start();
            AppTestCase.idleUntil(() -> queue.log.contains("completed"));
            assertEquals(List.of("ok a", "ok b", "completed"), queue.log);
            assertEquals(8, queue.lastOk);
            assertEquals(8, queue.lastAll);
            assertTrue(new File(dir + "sub/b.txt").exists());
            // The expected digest is appended to the request as the ver parameter.
            assertTrue(server.requests().contains("GET /a.txt?ver=900150983cd24fb0d6963f7d28e17f72"));

            Recorder wrong = new Recorder();
            // A task whose expected digest differs from the one given for a.txt above must be
            // reported failed and leave no file behind.
            wrong.AddTask(server.url("/a.txt"), "bad", dir + "bad.txt", "00000000000000000000000000000000", 3);
            wrong.Start();
            AppTestCase.idleUntil(() -> !wrong.log.isEmpty());
            assertEquals(List.of("failed bad"), wrong.log);
            assertFalse(new File(dir + "bad.txt").exists());
        }
    }

    @Test
    public void h5DownloadCutShortIsAFailure() throws Exception {
        // Port 0 picks a free port, bound to loopback with a backlog of 1 for the single
        // connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = listener.accept()) {
                    // One read takes the request; its content is not checked.
                    client.getInputStream().read(new byte[4096]);
                    // 200 and the first chunk, then the connection drops.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            String file = RuntimeEnvironment.getApplication().getFilesDir() + "/cut/game.js";
            int code = new com.evtalix.h5qp.gtea.net.HTTP().downloadFile(
                    "http://127.0.0.1:" + listener.getLocalPort() + "/game.js", file, null);
            // Although the status line says 200, the incomplete body must make downloadFile return
            // some other code.
            assertNotEquals(200, code);
        }
    }

    /**
     * Lets one loop run the same steps against both UpdateAPK classes, which share a constructor
     * shape.
     */
    private interface Updater {
        void start(Activity activity, String url, String dir, String file);
    }

    private static final Updater[] UPDATERS = {
            (a, url, dir, file) -> new UpdateAPK(a, url, dir, file),
            (a, url, dir, file) -> new com.evtalix.h5qp.gtea.net.UpdateAPK(a, url, dir, file)};

    /**
     * The dialogs show their message as list items, so the first item holds the text.
     */
    private static String firstItem(AlertDialog dialog) {
        ListView items = dialog.getListView();
        return items.getAdapter().getItem(0).toString();
    }

    /**
     * Idling the main looper runs whatever the click posted before the test looks for the next
     * dialog.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateApkDownloadsWithProgressThenInstalls() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/game.apk", new byte[4096]);
            for (Updater updater : UPDATERS) {
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                String dir = activity.getFilesDir().getPath();
                updater.start(activity, server.url("/game.apk"), dir, "game.apk");
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("发现新版本，请下载安装后进入游戏", firstItem(ask));
                // The negative button is the one the test expects to start the download.
                press(ask, DialogInterface.BUTTON_NEGATIVE);

                ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
                assertTrue(progress.isShowing());
                // The download runs off the main thread, so the install intent appears only after
                // idling.
                Intent install = waitForStart(activity);
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals("file://" + dir + "/game.apk", install.getDataString());
                // The 4096-byte file is expected to show as 4 for both maximum and progress, that
                // is 4096 / 1024.
                assertEquals(4, progress.getMax());
                assertEquals(4, progress.getProgress());
                assertEquals(4096, new File(dir, "game.apk").length());

                updater.start(activity, server.url("/missing.apk"), dir, "missing.apk");
                press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
                // A missing file must end in a showing dialog with the network failure message.
                AppTestCase.idleUntil(() -> {
                    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                    return latest.isShowing() && "更新失败，请检查网络设置".equals(firstItem(latest));
                });
            }
        }
    }

    private static Intent waitForStart(Activity activity) {
        // A one-element array lets the lambda store the intent it finds, since a captured local
        // must be effectively final.
        Intent[] started = new Intent[1];
        AppTestCase.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}

package com.evtalix.h5qp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.fendezo.app.AppTestCase;
import com.fendezo.app.LocalServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Opens MainActivity as the H5Game module does, against a game server on 127.0.0.1 that serves
 * connection.js, the TDF file lists and the game files.
 */
public abstract class H5TestCase extends AppTestCase {
    /**
     * Served by the test server and expected back in release after install. The MD5 and size in
     * the file list are computed from these strings.
     */
    public static final String INDEX = "<html><body>game v2</body></html>";
    public static final String MAIN_JS = "var major = 2;";
    public static final String GAME_JS = "var g1 = 1;";

    protected LocalServer server;
    protected ActivityController<MainActivity> h5;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
        serve("connection.js", "var host = '127.0.0.1';");
        // The list's version. It is copied to release/filelist.tdf.ver on install.
        serve("filelist.tdf.ver", "2");
        serve("index.html", INDEX);
        serve("assets/major/main.js", MAIN_JS);
        serve("assets/games/g1/g1.js", GAME_JS);
        serveList(INDEX);
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected void serve(String path, String content) {
        server.files.put("/game/" + path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The server's file list; index.html is listed with the key given. */
    protected void serveList(String indexContent) throws Exception {
        // The list has three header lines (format, column types, column names), then one row per
        // file.
        serve("filelist.tdf", "TDF1.0\ns,d,s\npath,size,key\n"
                + row("index.html", indexContent) + row("assets/major/main.js", MAIN_JS)
                + row("assets/games/g1/g1.js", GAME_JS));
    }

    /**
     * For example, INDEX is 33 bytes, so its row reads "index.html",33,"<32 hex digits>".
     */
    private static String row(String path, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // %02x keeps leading zeros, so every byte gives exactly two lowercase hex digits.
            md5.append(String.format("%02x", b));
        }
        return "\"" + path + "\"," + data.length + ",\"" + md5 + "\"\n";
    }

    /** Opens MainActivity with loginInfo and gameUrl and waits for the game page. */
    protected MainActivity openH5() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("loginInfo", "{\"uid\":1}")
                .putExtra("gameUrl", server.url("/game/"));
        h5 = Robolectric.buildActivity(MainActivity.class, intent);
        // setup drives the activity through create, start and resume.
        main = h5.setup().get();
        // The file list helpers are process singletons built from the first activity's paths.
        setStatic(Config.class.getName(), "_instance", null);
        setStatic(DownloadHelper.class.getName(), "_instance", new DownloadHelper());
        // The page counts as ready once the web view exists and leleBridge is registered on it.
        idleUntil(() -> page() != null && page().getJavascriptInterface("leleBridge") != null);
        return main;
    }

    /** The game page's web view, once it is shown. */
    protected ShadowWebView page() {
        Object x5 = main.findViewById(main.getResId("x5webview", "id"));
        // Under Robolectric the X5 view wraps a platform WebView, and its shadow records the last
        // loaded URL.
        return x5 == null ? null : shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView());
    }

    protected String release(String path) {
        // Installed files live under FilePath/release.
        return ComFunc.readFileData(main.FilePath + "/release/" + path);
    }

    protected boolean released(String path) {
        return new File(main.FilePath + "/release/" + path).exists();
    }

    /** Calls a method of the page's leleBridge, as the page's script does. */
    protected Object bridge(String name, Object... args) throws Exception {
        Object bridge = page().getJavascriptInterface("leleBridge");
        for (Method m : bridge.getClass().getMethods()) {
            // Takes the first public method with a matching name and argument count. Overloads
            // with the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

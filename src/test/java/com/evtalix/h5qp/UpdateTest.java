/*
 * Tests the first-start update flow against the local server. Bundled files are copied into
 * release, listed files whose MD5 matches are fetched, and games missing from config.cnf are
 * skipped. A missing connection.js does not stop the update. A file whose content disagrees with
 * its listed MD5 is requested again and never installed.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends H5TestCase {

    @Test
    public void firstStartCopiesUpdatesAndLoadsGame() throws Exception {
        openH5();
        assertEquals("file://" + main.FilePath + "/release/index.html", page().getLastLoadedUrl());
        assertTrue(released("copy.txt"));
        assertTrue(released("loading.html"));
        assertEquals(INDEX, release("index.html"));
        assertEquals(MAIN_JS, release("assets/major/main.js"));
        assertEquals("2", release("filelist.tdf.ver"));
        assertFalse("a game not in config.cnf is not fetched", released("assets/games/g1/g1.js"));
        // The first three requests come in this fixed order: the connection file, the list
        // version, then the list itself.
        assertEquals(Arrays.asList("GET /game/connection.js", "GET /game/filelist.tdf.ver", "GET /game/filelist.tdf"),
                server.requests().subList(0, 3));

        // A second start finds the copy marker and keeps what the first one left.
        ComFunc.writeFileData(main.FilePath + "/release/config.cnf", "{\"g1\":1}");
        h5.pause().stop().destroy();
        openH5();
        assertEquals("{\"g1\":1}", release("config.cnf"));
    }

    @Test
    public void missingConnectionFileGoesOnToTheFileList() throws Exception {
        server.files.remove("/game/connection.js");
        openH5();
        assertEquals(INDEX, release("index.html"));
    }

    @Test
    public void fileWithWrongMd5IsNotInstalled() throws Exception {
        // The list now promises content for index.html that the server does not serve, so its MD5
        // check fails.
        serveList("<html>what the list promises</html>");
        main = Robolectric.buildActivity(MainActivity.class, new android.content.Intent()
                .putExtra("loginInfo", "{}").putExtra("gameUrl", server.url("/game/"))).setup().get();
        setStatic(Config.class.getName(), "_instance", null);
        setStatic(DownloadHelper.class.getName(), "_instance", new DownloadHelper());
        idleUntil(() -> {
            List<String> requests = server.requests();
            return requests.stream().filter(r -> r.startsWith("GET /game/index.html")).count() >= 2;
        });
        // The served index.html never replaces the copy already in release.
        assertTrue(release("index.html").contains("release"));
    }
}

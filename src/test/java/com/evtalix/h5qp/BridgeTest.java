/*
 * Robolectric tests of the page bridge. They check the answers its query methods build from
 * meta-data and launch extras, logging and the game-ready signal. They also check a game download
 * that writes its files and moves its config flag from 0 to 1.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends H5TestCase {

    /**
     * Returns the shadow package manager's live meta-data bundle, so changes made before openH5
     * are what the activity reads.
     */
    private Bundle metaData() throws Exception {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void queriesAnswerFromMetaDataAndExtras() throws Exception {
        openH5();
        assertEquals("android", bridge("getPlatform"));
        assertEquals("1.1", bridge("getVersion"));
        assertEquals("tipcat", bridge("getSDK"));
        assertEquals("lele", bridge("getProvider"));
        assertEquals("[\"tipcat\"]", bridge("getSupportedLoginType"));
        assertEquals("[\"tipcat\"]", bridge("getSupportedPayType"));
        assertEquals("[\"tipcat\"]", bridge("getSupportedShareType"));
        assertEquals("{\"uid\":1}", bridge("getLoginInfo"));
        assertEquals("{}", bridge("getDownloadGameConfig"));

        bridge("printLog", "hello page");
        assertEquals("hello page", ShadowLog.getLogsForTag("X5WebView").get(0).msg);

        View cover = main.findViewById(main.getResId("imageView", "id"));
        cover.setVisibility(View.VISIBLE);
        bridge("gameReady");
        // The cover is not hidden at once, so the test idles until it turns INVISIBLE.
        idleUntil(() -> cover.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void integerProviderAndNoLoginTypes() throws Exception {
        // An integer meta-data value is returned as its decimal text, and with logintype removed
        // the supported login types are an empty JSON array.
        metaData().putInt("provider", 37);
        metaData().remove("logintype");
        openH5();
        assertEquals("37", bridge("getProvider"));
        assertEquals("[]", bridge("getSupportedLoginType"));
    }

    @Test
    public void downloadGameFetchesItsFilesAndMarksItLoaded() throws Exception {
        openH5();
        bridge("downloadGame", "g1");
        // Right after the call the game is recorded as 0, meaning not loaded. It turns to 1 once
        // its files are fetched, and the last progress report is 100.0.
        assertEquals(0, new JSONObject(release("config.cnf")).getInt("g1"));
        idleUntil(() -> release("config.cnf").contains("\"g1\":1"));
        assertEquals(GAME_JS, release("assets/games/g1/g1.js"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /game/assets/games/g1/g1.js")));
        assertEquals("javascript:leleBridge.onDownloadGameProgress(100.0)", page().getLastLoadedUrl());
    }
}

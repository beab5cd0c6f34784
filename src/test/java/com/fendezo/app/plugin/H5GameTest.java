/*
 * Checks that the H5Game module starts the web-game activity only when it is given arguments,
 * pausing engine audio first. A result from that activity sends ExitH5Game and resumes audio. The
 * start is read from the shadow activity's started-for-result intent, and the return is played
 * with receiveResult.
 */
package com.fendezo.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evtalix.h5qp.MainActivity;
import com.fendezo.app.AppTestCase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class H5GameTest extends AppTestCase {

    @Test
    public void openH5GameAndComeBack() throws Exception {
        startApp();
        // With empty args nothing is started and audio is not paused.
        send(0, "H5Game", "OpenH5Game", new HashMap<>());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(hasEvent("CApp", "PauseAudio"));

        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://127.0.0.1:8080/game/");
        args.put("uid", 42);
        // With a url and a uid the module pauses audio and starts MainActivity for a result.
        send(0, "H5Game", "OpenH5Game", args);
        assertTrue(hasEvent("CApp", "PauseAudio"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.WarTigerReq, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/game/", started.intent.getStringExtra("gameUrl"));
        // The login info travels as a JSON string extra whose uid is the number passed in.
        assertEquals(42, new JSONObject(started.intent.getStringExtra("loginInfo")).getInt("uid"));

        // Returning WarTigerResult for the started intent sends ExitH5Game and ResumeAudio to the
        // engine.
        shadowOf(activity).receiveResult(started.intent, MainActivity.WarTigerResult, null);
        assertTrue(hasEvent("MainApp", "ExitH5Game"));
        assertTrue(hasEvent("CApp", "ResumeAudio"));
    }
}

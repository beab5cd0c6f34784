/*
 * Drives QQ Login through the activity-for-result flow. Each login is expected to open a screen
 * with request code 11101, and the test answers that screen with a result. It then checks the
 * replies, the reuse of a finished login, busy and cancel handling, and the 30 s limit on a
 * pending login.
 */
package com.fendezo.app.plugin.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.fendezo.app.AppTestCase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class QQTest extends AppTestCase {

    private Intent loginScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11101, started.requestCode);
        return started.intent;
    }

    @Test
    public void loginGivesOpenidAndToken() {
        startApp();
        send(1, "QQ", "Login", null);
        Intent screen = loginScreen();
        // Only openid and access_token are expected in the reply; expires_in is not passed
        // through.
        Intent result = new Intent().putExtra("key_response",
                "{\"access_token\":\"tok\",\"expires_in\":\"7776000\",\"openid\":\"oid\"}");
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, result);
        Map<String, Object> ok = new HashMap<>();
        ok.put("openid", "oid");
        ok.put("access_token", "tok");
        assertEquals(Arrays.asList(1L, 1, ok), reply(1));

        // After a successful login, a second one is answered from the stored result without
        // opening a screen, until Logout clears it.
        send(2, "QQ", "Login", null);
        assertEquals(Arrays.asList(2L, 1, ok), reply(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        send(0, "QQ", "Logout", null);
        send(3, "QQ", "Login", null);
        loginScreen();
    }

    @Test
    public void busyCancelAndError() {
        startApp();
        send(1, "QQ", "Login", null);
        Intent screen = loginScreen();
        send(2, "QQ", "Login", null);
        assertEquals(Arrays.asList(2L, 0, Arrays.asList(0, "正在登录中")), reply(2));

        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(1L, 0, Arrays.asList(1, "用户取消")), reply(1));

        send(3, "QQ", "Login", null);
        // A RESULT_OK with no response data is expected to fail with code 2.
        shadowOf(activity).receiveResult(loginScreen(), Activity.RESULT_OK, new Intent());
        assertEquals(2, ((java.util.List<?>) reply(3).get(2)).get(0));

        // A login whose result never comes is given up after 30 s.
        send(4, "QQ", "Login", null);
        loginScreen();
        // Moving the clock 31 s ahead, past the 30 s limit, lets session 5 open a new screen
        // instead of being told a login is already running.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 31000);
        send(5, "QQ", "Login", null);
        loginScreen();
    }
}

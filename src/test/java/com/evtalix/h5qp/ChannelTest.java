/*
 * Tests the unified plugin calls the page makes through the bridge. Each call is answered by a
 * sendCallback script loaded into the page, carrying the callbackId, the channel and a JSON
 * payload. The tests check that a second call is refused while one is pending, and that a plugin
 * exception becomes an error callback without blocking later calls. They also check that lifecycle
 * and screen changes reach both the page and the plugin, and that back and exit behave as the page
 * expects. Plugin calls are observed through the log lines under the plugin's tag.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.tipcat.TipcatPluginActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ChannelTest extends H5TestCase {

    /** Bridge calls from page script arrive on the web view's own thread. */
    private void fromPage(String name, Object... args) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                bridge(name, args);
            } catch (Exception e) {
                // Wrapped only because a Runnable cannot throw a checked exception.
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
    }

    private List<String> pluginCalls() {
        List<String> calls = new ArrayList<>();
        // Each message is a plugin method name, sometimes followed by its argument, e.g.
        // SDKGetUserInfo {"level":3}.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TipcatPlugin")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Builds the exact script the page should receive: the id unquoted, and the channel and info
     * JSON in single quotes.
     */
    private static String callback(int id, String info) {
        return "javascript:leleBridge.sendCallback(" + id + ",'tipcat','" + info + "')";
    }

    @Test
    public void unifiedCallsAnswerThroughThePlugin() throws Exception {
        openH5();
        fromPage("UnifiedLogin", "tipcat", "{\"callbackId\":\"5\",\"account\":\"a'b\"}");
        idleUntil(() -> page().getLastLoadedUrl().startsWith("javascript:leleBridge.sendCallback(5,"));
        String url = page().getLastLoadedUrl();
        // The quote in the account appears as \' in the payload, so the payload stays inside the
        // script's single-quoted argument.
        assertTrue(url, url.startsWith("javascript:leleBridge.sendCallback(5,'tipcat','{\"bundleid\":\"com.ftiger.dlmj\",\"data\":{"));
        assertTrue(url, url.contains("\"account\":\"a\\'b\""));
        fromPage("UnifiedShare", "tipcat", "{\"callbackId\":\"6\"}");
        idleUntil(() -> page().getLastLoadedUrl().startsWith("javascript:leleBridge.sendCallback(6,"));
        assertTrue(pluginCalls().containsAll(List.of("Login", "Share")));

        fromPage("UnifiedPay", "tipcat", "{\"callbackId\":\"7\"}");
        // A pay call without a pay object gets the missing-parameters error. One with an amount
        // gets the not-paid error from the plugin used in this test.
        idleUntil(() -> callback(7, "{\"errorMsg\":\"参数不全！\"}").equals(page().getLastLoadedUrl()));
        fromPage("UnifiedPay", "tipcat", "{\"callbackId\":\"8\",\"pay\":{\"amount\":6}}");
        idleUntil(() -> callback(8, "{\"errorMsg\":\"未支付\"}").equals(page().getLastLoadedUrl()));
        fromPage("UnifiedLogout", "tipcat", "{\"callbackId\":\"9\"}");
        idleUntil(() -> page().getLastLoadedUrl().startsWith("javascript:leleBridge.sendCallback(9,"));

        // This call has no callback. The plugin log already holds the forwarded data when the call
        // returns, so no idling is needed.
        fromPage("UnifiedSendUserInfo", "tipcat", "{\"level\":3}");
        assertTrue(pluginCalls().contains("SDKGetUserInfo {\"level\":3}"));
    }

    @Test
    public void secondCallWhilePendingGetsError() throws Exception {
        openH5();
        fromPage("UnifiedLogin", "tipcat", "{\"callbackId\":\"5\"}");
        fromPage("UnifiedSwitch", "tipcat", "{\"callbackId\":\"6\"}");
        // Login is still pending, so the switch call is refused with the
        // previous-operation-unfinished error.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(callback(6, "{\"errorMsg\":\"上一操作未完成\"}"), page().getLastLoadedUrl());
        fromPage("UnifiedAction", "tipcat", "{\"callbackId\":\"7\"}");
        idleUntil(() -> page().getLastLoadedUrl().startsWith("javascript:leleBridge.sendCallback(7,'tipcat','{\"bundleid\""));

        // A plugin that throws answers the page with the error and frees the slot.
        TipcatPluginActivity failing = new TipcatPluginActivity() {
            @Override
            public void Login(Map<String, Object> data) {
                throw new IllegalStateException("no account");
            }
        };
        // Swaps the throwing subclass into the channel's private obj field by reflection, so the
        // next login reaches it.
        failing.Set3rdParty(main.m3rdParty, main);
        Field obj = C3rdParty.class.getDeclaredField("obj");
        obj.setAccessible(true);
        obj.set(main.m3rdParty, failing);
        fromPage("UnifiedLogin", "tipcat", "{\"callbackId\":\"8\"}");
        // The error text is the exception's toString: the class name, then the message.
        idleUntil(() -> callback(8, "{\"errorMsg\":\"java.lang.IllegalStateException: no account\"}").equals(page().getLastLoadedUrl()));
        // A later call succeeds, which shows that the failed call left nothing pending.
        fromPage("UnifiedShare", "tipcat", "{\"callbackId\":\"9\"}");
        idleUntil(() -> page().getLastLoadedUrl().startsWith("javascript:leleBridge.sendCallback(9,'tipcat','{\"bundleid\""));
    }

    @Test
    public void visibilityAndLifecycleReachPageAndPlugin() throws Exception {
        openH5();
        // With the process reported as cached, stopping the activity tells the page it is hidden
        // (true), and resuming tells it it is visible (false).
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        h5.pause().stop();
        assertEquals("javascript:leleBridge.onVisibilityChange(true)", page().getLastLoadedUrl());
        h5.restart().start().resume();
        assertEquals("javascript:leleBridge.onVisibilityChange(false)", page().getLastLoadedUrl());
        assertTrue(pluginCalls().containsAll(List.of("OnCreate", "OnStart", "OnResume", "OnPause", "OnStop", "OnRestart")));

        // Screen-off and screen-on arrive as broadcasts and reach the page later, so the test
        // idles until the script changes.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> "javascript:leleBridge.onVisibilityChange(true)".equals(page().getLastLoadedUrl()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleUntil(() -> "javascript:leleBridge.onVisibilityChange(false)".equals(page().getLastLoadedUrl()));
    }

    @Test
    public void backGoesToPageAndExitReturns12() throws Exception {
        openH5();
        // Back is handed to the page as onBackAction, and the plugin sees both the back and
        // key-down hooks.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:leleBridge.onBackAction()", page().getLastLoadedUrl());
        assertTrue(pluginCalls().containsAll(List.of("OnBackPressed", "OnKeyDown")));

        fromPage("exit");
        idleUntil(() -> main.isFinishing());
        // Exit finishes the activity with MainActivity.WarTigerResult as its result code.
        assertEquals(MainActivity.WarTigerResult, shadowOf(main).getResultCode());
    }
}

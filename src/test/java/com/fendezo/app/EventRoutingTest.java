/*
 * Drives GTApp's event routing the way the engine would and checks what comes back. Each test
 * starts the app, sends events with send and reads replies or events from LuaEngine's received
 * payloads. Exits are caught with exits, so a route that ends the process can be checked without
 * ending the JVM.
 */
package com.fendezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.engine.LuaEngine;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EventRoutingTest extends AppTestCase {

    @Test
    public void clipboardRoundTripThroughGTApp() {
        startApp();
        send(11, "GTApp", "GetClipboard", null);
        // A failed reply carries ok = 0 and an agv list of [code, message]; here code 2 because
        // the clipboard is still empty.
        assertEquals(Arrays.asList(11L, 0, Arrays.asList(2, "无数据")), reply(11));

        Map<String, Object> args = new HashMap<>();
        args.put("value", "房间 1234");
        send(12, "GTApp", "SetClipboard", args);
        // A successful SetClipboard reply has only [sessionid, 1], with no agv element.
        assertEquals(Arrays.asList(12L, 1), reply(12));

        send(13, "GTApp", "GetClipboard", null);
        Map<String, Object> clip = new HashMap<>();
        clip.put("type", "text");
        clip.put("value", "房间 1234");
        // A read after a set returns a map with the type fixed to "text" and the stored value.
        assertEquals(Arrays.asList(13L, 1, clip), reply(13));

        args.put("type", "image");
        send(14, "GTApp", "SetClipboard", args);
        // Any type other than text is refused with code 2, even though a value is present.
        assertEquals(Arrays.asList(14L, 0, Arrays.asList(2, "不支持的数据类型")), reply(14));
    }

    @Test
    public void unknownModuleIgnoredAndFirstLobbyBackOnlyWarns() {
        startApp();
        int before = LuaEngine.received().size();
        send(21, "NoSuchModule", "Anything", new HashMap<>());
        // An unknown module gets no reply and no event at all, so the received count stays the
        // same.
        assertEquals(before, LuaEngine.received().size());

        // The first LobbyBack only shows a toast and keeps the activity; the second one within the
        // app's window exits and finishes it.
        assertFalse(exits(() -> send(0, "GTApp", "LobbyBack", null)));
        assertEquals("再次点击将退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(exits(() -> send(0, "GTApp", "LobbyBack", null)));
        assertTrue(activity.isFinishing());

    }

    @Test
    public void restartSetsAlarmThenExits() {
        startApp();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // RestartApp schedules an alarm before it exits, so the saved pending intent can be read
        // back afterwards.
        assertTrue(exits(() -> send(0, "GTApp", "RestartApp", null)));
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("org.cocos2dx.lua.AppActivity", relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // After a restart the Main module is no longer registered.
        assertNull(GTApp.getInstance().findModule("Main"));
    }

    @Test
    public void javaEventReachesModule() {
        final List<String> got = new ArrayList<>();
        // No startApp here: resetApp has already created GTApp, and a module registered directly
        // is enough to receive Java events.
        GTApp.getInstance().RegModule("Probe", new IGTModule() {
            public void onAppResume() {}
            public void onAppPause() {}
            public void onAppDestroy() {}
            public void onJavaEvent(String evename, Bundle agv) {
                got.add(evename + ":" + agv.getString("k"));
            }
            public void onJniEvent(Long sessionid, String evename, Map<String, Object> agv) {}
        });
        Bundle agv = new Bundle();
        agv.putString("k", "v");
        // Delivery is not synchronous, so the test idles until the probe records the call.
        GTApp.JaveEvent2NativeModule("Probe", "Ping", agv);
        idleUntil(() -> !got.isEmpty());
        assertEquals(Arrays.asList("Ping:v"), got);
        // Java events get no CALL_RET reply to the engine.
        assertNull(reply(0));
    }
}

/*
 * Checks that SystemInfo reports battery percentage and network state, and that connectivity
 * broadcasts raise an OnNetworkStatusChg event only when the reported state has changed.
 */
package com.fendezo.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendezo.app.AppTestCase;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.engine.LuaEngine;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SystemInfoTest extends AppTestCase {

    /**
     * Builds a connected NetworkInfo of the given type for the ConnectivityManager shadow.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void batteryPercentAndNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        startApp();
        // Level 45 on a scale of 50 must report as 45 × 100 / 50 = 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        send(2, "SystemInfo", "GetSystemInfo", null);
        assertEquals(90, ((Map<String, Object>) reply(2).get(2)).get("power"));

        Map<String, Object> wifi = new HashMap<>();
        wifi.put("reachable", true);
        wifi.put("type", "wifi");
        send(3, "SystemInfo", "GetNetWorkStatus", null);
        assertEquals(wifi, reply(3).get(2));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The state is still wifi, so this broadcast must not produce an event.
        assertNull(lastEvent("MainLink", "OnNetworkStatusChg"));

        shadowOf(cm).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> hasEvent("MainLink", "OnNetworkStatusChg"));
        Map<String, Object> wwan = new HashMap<>();
        wwan.put("reachable", true);
        wwan.put("type", "wwan");
        // Mobile data is expected to report as type "wwan".
        assertEquals(wwan, lastEvent("MainLink", "OnNetworkStatusChg"));
        int events = LuaEngine.received().size();
        // A second broadcast with mobile unchanged must leave the count of received engine
        // messages as it was.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(events, LuaEngine.received().size());
    }
}

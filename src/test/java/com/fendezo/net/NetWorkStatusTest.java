/*
 * Checks that the app reports the active network in two places: as an OnNetWorkStatusData event to
 * MainApp, and in the reply to SystemInfo GetSystemInfo. It covers Wi-Fi, mobile and no
 * connection. Robolectric shadows set the active NetworkInfo, the Wi-Fi RSSI and the telephony
 * signal strength, and the newest event is read after each setSignalStrength call, so the other
 * shadow state is set before that call. The event carries a lower-case type and the raw RSSI,
 * while the reply carries an upper-case type and a graded level.
 */
package com.fendezo.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fendezo.app.AppTestCase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class NetWorkStatusTest extends AppTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void signalChangeReportsTypeAndStrength() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is made the active connected network; together with RSSI -61 on the WifiManager,
        // this is the state that both the first event and the first reply describe.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-61);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A default SignalStrength holds no cell reading, so the expected event still shows the
        // Wi-Fi RSSI of -61 as its strength.
        shadowOf(tm).setSignalStrength(new SignalStrength());
        Map<String, Object> status = new HashMap<>();
        status.put("type", "wifi");
        status.put("strength", -61);
        assertEquals(status, lastEvent("MainApp", "OnNetWorkStatusData"));
        send(1, "SystemInfo", "GetSystemInfo", null);
        // The info map is the element at index 2 of the reply to request id 1.
        Map<String, Object> info = (Map<String, Object>) reply(1).get(2);
        assertEquals("WIFI", info.get("network_type"));
        // The reply grades the same -61 dBm link as level 4 rather than repeating the dBm value.
        assertEquals(4, info.get("network_strength"));

        // UMTS is graded from its GSM-family reading: rssi -83 dBm is asu 15, the top level.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-83, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        send(2, "SystemInfo", "GetSystemInfo", null);
        info = (Map<String, Object>) reply(2).get(2);
        assertEquals("4G", info.get("network_type"));
        assertEquals(5, info.get("network_strength"));

        // status is reused, so both of its keys are overwritten; with no active network, the event
        // is expected to give type none and strength 0 even though a signal strength is set.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(tm).setSignalStrength(new SignalStrength());
        status.put("type", "none");
        status.put("strength", 0);
        assertEquals(status, lastEvent("MainApp", "OnNetWorkStatusData"));
    }
}

/*
 * Checks the GTP-encoded default config that GTApp.ReadDefCfg builds from device info, the app's
 * own settings and an optional trace file. The trace file is written to external storage and only
 * becomes traceinfo when it holds both host and port. When storage is not mounted, no config comes
 * back at all.
 */
package com.fendezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.fendezo.utils.ComFunc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class PlatformConfigTest extends AppTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void readDefCfgGivesDeviceTraceAndManifestData() {
        // ReadDefCfg reads trace.json from external storage, so storage must be mounted before the
        // file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComFunc.writeFileData(Environment.getExternalStorageDirectory().getPath() + "/gteadev/trace.json",
                "{\"host\":\"127.0.0.1\",\"port\":7001}");

        // The result is GTP bytes; decode turns them into a map with Java values, such as Integer
        // for numbers.
        Map<String, Object> cfg = (Map<String, Object>) decode(GTApp.ReadDefCfg());

        assertNotNull(cfg.get("deviceName"));
        Map<String, Object> trace = new HashMap<>();
        trace.put("host", "127.0.0.1");
        // The JSON number 7001 comes back as the Integer 7001, so equals compares it with an int.
        trace.put("port", 7001);
        assertEquals(trace, cfg.get("traceinfo"));
        assertEquals(2001, cfg.get("APPID"));
        assertEquals("2.0.1", cfg.get("appver"));
        assertEquals("com.ftiger.dlmj", cfg.get("bundleid"));
        assertEquals("official", cfg.get("channel"));
        assertEquals(false, cfg.get("debug_mode"));
        assertEquals(false, cfg.get("wechat"));
        assertEquals(Arrays.asList("base", "major"), cfg.get("reslist"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void traceNeedsHostAndPortAndStorageMustBeMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A trace file with a host but no port is left out of the config entirely.
        ComFunc.writeFileData(Environment.getExternalStorageDirectory().getPath() + "/gteadev/trace.json", "{\"host\":\"h\"}");
        Map<String, Object> cfg = (Map<String, Object>) decode(GTApp.ReadDefCfg());
        assertFalse(cfg.containsKey("traceinfo"));
        assertEquals("dlmj", cfg.get("kind"));

        // With storage removed the whole call returns null, not a config without a trace.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(GTApp.ReadDefCfg());
    }
}

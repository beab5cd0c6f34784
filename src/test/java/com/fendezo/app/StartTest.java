/*
 * Starts the app through its launcher and checks that the splash and package-password events reach
 * the engine and that every plugin module is registered with GTApp.
 */
package com.fendezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void launcherStartsGameWithModules() {
        startApp();
        assertTrue(hasEvent("Splash", "ShowIcon"));
        // SetPakPWD's agv decodes as a one-element list.
        assertEquals(Arrays.asList("fcworks"), lastEvent("CApp", "SetPakPWD"));
        for (String module : new String[]{"Main", "WeChat", "LocalPush", "H5Game", "QQ", "SystemInfo", "Talking",
                "Sensor", "PhoneContacts", "NetWorkStatus"}) {
            assertNotNull(module, GTApp.getInstance().findModule(module));
        }
        // The splash finishes later than SetPakPWD, so the test idles until Completed arrives.
        idleUntil(() -> hasEvent("Splash", "Completed"));
    }
}

package com.fendezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.cocos2dx.lib.engine.LuaEngine;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric, as the host, creates GameApp and launches AppActivity as
 * the launcher would; the user grants the permissions. Prints the modules that registered and what
 * the engine received during the start. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs without AppTestCase's @Before, so no statics are reset; it is meant to run alone.
        shadowOf(app).grantPermissions(AppTestCase.PERMISSIONS);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Splash Completed comes later than SetPakPWD, so this waits for the whole start.
        AppTestCase.idleUntil(() -> AppTestCase.hasEvent("Splash", "Completed"));

        // m_szModule is private; the keys are sorted by TreeSet to keep the output stable.
        Field modules = GTApp.class.getDeclaredField("m_szModule");
        modules.setAccessible(true);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("modules registered: " + new TreeSet<>(((Map<?, ?>) modules.get(GTApp.getInstance())).keySet()));
        for (LuaEngine.Payload payload : LuaEngine.received()) {
            System.out.println("engine received " + payload.entry + ": " + AppTestCase.decode(payload.data));
        }
    }
}

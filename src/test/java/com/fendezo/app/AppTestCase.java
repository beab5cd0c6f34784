package com.fendezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.fendezo.utils.ByteArray;
import com.fendezo.utils.GTP;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.engine.LuaEngine;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.GameApp;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does and plays the engine: events go in through GTApp, replies
 * are read from the engine stand-in. Robolectric keeps static state between tests, so the app's
 * singletons are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Every permission startApp grants unless a test names it as denied; Launcher grants the whole
     * list at once.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected Application app;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void resetApp() throws Exception {
        // A device's clock reads the date; Robolectric's starts near zero.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Cleared before the app is created, so received(), lastEvent and reply see only this
        // test's traffic, start-up included.
        LuaEngine.clear();
        // Cleared before onCreate; GTApp.getInstance() is read for GTActivity only after onCreate,
        // so m_App gets this test's instance.
        setStatic("com.fendezo.app.GTApp", "s_GTAPP", null);
        app = RuntimeEnvironment.getApplication();
        ((GameApp) app).onCreate();
        String gta = "com.fendezo.app.activity.GTActivity";
        setStatic(gta, "m_App", GTApp.getInstance());
        // Both init flags go back to false so each test's start runs the activity's first-start
        // path again.
        setStatic(gta, "s_bInited", false);
        setStatic(gta, "s_bInitGame", false);
        setStatic(gta, "lbsSessionId", 0L);
        // Module fields left set by an earlier test would otherwise survive into this one.
        for (String name : new String[]{"m_WeChat", "m_QQ", "m_Vibrator", "m_H5Game", "m_SystemInfo",
                "m_LocalNotification", "m_Talking", "m_GTSensor", "m_PhoneContacts", "m_NetWorkStatus"}) {
            setStatic(gta, name, null);
        }
        ((List<?>) getStatic(gta, "m_szPermissions")).clear();
        setStatic("com.fendezo.app.plugin.acc.WeChat", "APP_ID", null);
        setStatic("com.fendezo.app.plugin.acc.WeChat", "m_API", null);
        setStatic("com.fendezo.app.plugin.acc.QQ", "APP_ID", null);
        setStatic("com.fendezo.app.plugin.audio.Talking", "sChannels", 1);
    }

    /**
     * Private statics are reached by name; a renamed field throws NoSuchFieldException and fails
     * every test in setup.
     */
    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the launcher activity with every permission granted but the denied ones. */
    protected AppActivity startApp(String... denied) {
        // Compared by exact name; names not in PERMISSIONS have no effect.
        List<String> deny = java.util.Arrays.asList(denied);
        for (String permission : PERMISSIONS) {
            if (!deny.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        controller = Robolectric.buildActivity(AppActivity.class);
        activity = controller.setup().get();
        // With a permission denied the start stops at the permission prompt and SetPakPWD does not
        // come until the dialog is answered, so waiting here would time out.
        if (denied.length == 0) {
            idleUntil(() -> hasEvent("CApp", "SetPakPWD"));
        }
        return activity;
    }

    /** Runs the action with System.exit blocked; true when it tried to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        // Restored in finally, so a failing action still leaves the previous manager installed.
        SecurityManager before = System.getSecurityManager();
        try {
            // Loaded through the system class loader to get the ExitBlocker outside Robolectric's
            // sandbox; the sandboxed class of the same name is a different class.
            System.setSecurityManager((SecurityManager) ClassLoader.getSystemClassLoader()
                    .loadClass(ExitBlocker.class.getName()).getDeclaredConstructor().newInstance());
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 10000 ms. The condition is checked after every idle, so one
        // already true returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Gives work on other threads time to post to the main looper before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Object decode(byte[] data) {
        ByteArray bin = new ByteArray();
        bin.writeBytes(data, -1);
        // Rewound so GTP.decode reads the bytes just written.
        bin.setPosition(0);
        return GTP.decode(bin);
    }

    public static byte[] encode(Object value) {
        ByteArray bin = new ByteArray();
        GTP.encode(value, bin);
        return bin.cloneRawData();
    }

    /** What the engine received through one native entry, decoded, in order. */
    @SuppressWarnings("unchecked")
    public static List<List<Object>> received(String entry) {
        List<List<Object>> list = new ArrayList<>();
        for (LuaEngine.Payload payload : LuaEngine.received()) {
            if (payload.entry.equals(entry)) {
                Object value = decode(payload.data);
                // A decoded value that is not a list is wrapped, so every entry can be indexed
                // with get(0).
                list.add(value instanceof List ? (List<Object>) value : java.util.Collections.singletonList(value));
            }
        }
        return list;
    }

    /** The agv of the latest event mname/evename the engine received, or null when none came. */
    public static Object lastEvent(String mname, String evename) {
        Object agv = null;
        // Later matches overwrite earlier ones, so a repeated event yields its latest agv.
        for (List<Object> event : received(LuaEngine.EVENT)) {
            if (event.get(0).equals(mname) && event.get(1).equals(evename)) {
                // An event sent without agv gives "", not null, so hasEvent still reports it.
                agv = event.size() > 2 ? event.get(2) : "";
            }
        }
        return agv;
    }

    public static boolean hasEvent(String mname, String evename) {
        return lastEvent(mname, evename) != null;
    }

    /** The engine's reply [sessionid, ok, agv?] for a session, or null when none came. */
    public static List<Object> reply(long sessionid) {
        for (List<Object> ret : received(LuaEngine.CALL_RET)) {
            // Matched with equals, so the decoded id must be a Long; the first reply for a session
            // wins.
            if (ret.get(0).equals(sessionid)) {
                return ret;
            }
        }
        return null;
    }

    /** Plays the engine: sends an event to a module and idles until it has been handled. */
    public static void send(long sessionid, String module, String event, Map<String, Object> args) {
        // A null args map goes out as an empty byte array, not as an encoded null.
        GTApp.Event2NativeModule(sessionid, module, event, args == null ? new byte[0] : encode(args));
        // One idle only runs what is already queued; replies made on other threads need
        // awaitReply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the reply of a session and returns it. */
    public static List<Object> awaitReply(long sessionid) {
        idleUntil(() -> reply(sessionid) != null);
        return reply(sessionid);
    }
}

/*
 * Exercises the Main module and the activity through engine-style events: vibration, location,
 * image saving, analytics, back keys, scheme links, the update dialog, clipboard and restart.
 * Android services are the Robolectric shadows, so each result is read back from the shadow or
 * from the engine's received replies and events. Tests that end the process run inside exits.
 */
package com.fendezo.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fendezo.app.AppTestCase;
import com.fendezo.tools.AuthorityDialog;
import com.norvarix.shmj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.engine.LuaEngine;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MainModuleTest extends AppTestCase {

    /**
     * Turns alternating key, value arguments into a map; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void shockStartsPatternsAndStops() {
        startApp();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // StartShock vibrates once for the given number of milliseconds.
        send(0, "Main", "StartShock", args("time", 300));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // The pattern list reaches the Vibrator as long[], and repeat -1 means play it once, as in
        // Android's own API.
        send(0, "Main", "StartShockEx", args("time", Arrays.asList(0, 100, 50, 200), "repeat", -1));
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        send(0, "Main", "StopShock", null);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locationFromDeviceAndLbsState() {
        startApp();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.25);
        fix.setAltitude(12.0);
        // GetLocation reads the last known GPS fix, so one is set before asking.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        send(1, "Main", "GetLocation", null);
        // The location reply arrives later, so awaitReply idles for it; element 2 is the agv map.
        Map<String, Object> where = (Map<String, Object>) awaitReply(1).get(2);
        assertEquals(114.25, where.get("longitude"));
        assertEquals(22.5, where.get("latitude"));
        assertEquals(12.0, where.get("altitude"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send(2, "Main", "LbsEnabled", null);
        // With GPS enabled the reply's ok element is 1.
        assertEquals(1, reply(2).get(1));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send(3, "Main", "LbsEnabled", null);
        // With both GPS and network providers off, the agv list starts with 1 and an
        // AuthorityDialog asks the user to turn location on.
        assertEquals(1, ((List<Object>) reply(3).get(2)).get(0));
        AuthorityDialog dialog = (AuthorityDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("请打开位置功能"));

        // The permission check happens per call, so denying it now fails the next GetLocation with
        // code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        send(4, "Main", "GetLocation", null);
        assertEquals(Arrays.asList(4L, 0, Arrays.asList(1, "位置权限未开启")), reply(4));
    }

    @Test
    public void saveImageStoresIt() throws Exception {
        // Storage must be mounted before startApp for SaveImage to have somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startApp();
        send(1, "Main", "SaveImage", new HashMap<>());
        // Missing img gives code 1; an img path that does not exist gives code 2.
        assertEquals(Arrays.asList(1L, 0, Arrays.asList(1, "参数不足")), reply(1));
        send(2, "Main", "SaveImage", args("img", "/no/such.png"));
        assertEquals(Arrays.asList(2L, 0, Arrays.asList(2, "图片不存在")), reply(2));

        // Writes a real 16 by 16 PNG, so the module can decode an actual image.
        File png = new File(app.getFilesDir(), "shot.png");
        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(3, "Main", "SaveImage", args("img", png.getPath()));
        assertEquals(Arrays.asList(3L, 1), reply(3));
        // A successful save records at least one insert through the content resolver.
        assertFalse(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void analyticsUpdateDialogBackKeyAndScheme() {
        startApp();
        send(0, "Main", "SetTDEvent", args("eventid", "enter_room", "eventdata", args("room", 12)));
        // SetTDEvent logs the event id and its data map, printed as a Java map, under the
        // TalkingDataGA tag.
        assertEquals("enter_room {room=12}", ShadowLog.getLogsForTag("TalkingDataGA").get(0).msg);

        // Back key down and up each reach the engine as their own MainApp event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hasEvent("MainApp", "OnSystemKeyBackDown"));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(hasEvent("MainApp", "OnSystemKeyBackUp"));

        // A scheme link arriving in a new intent passes only its query part, "room=12", as
        // SetSchemeData.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dlmj://open?room=12")));
        assertEquals(args("query", "room=12"), lastEvent("MainApp", "SetSchemeData"));

        send(0, "Main", "PopDownAPK", args("url", "https://example.com/dlmj.apk"));
        // PopDownAPK shows an alert whose negative button is the download one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Clicking download exits the process and opens the APK URL in an ACTION_VIEW intent.
        assertTrue(exits(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/dlmj.apk", browser.getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launchWithSchemeSetsLuaValue() {
        // Permissions are granted here by hand, since startApp cannot launch with a custom intent.
        for (String permission : PERMISSIONS) {
            shadowOf(app).grantPermissions(permission);
        }
        Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dlmj://open?room=7"))).setup();
        idleUntil(() -> hasEvent("CApp", "SetPakPWD"));
        // A map payload is wrapped in a one-element list by received, so get(0).get(0) is the
        // first LUA_VALUE map itself.
        List<List<Object>> values = received(LuaEngine.LUA_VALUE);
        assertEquals(args("fullname", "gtapp.runtime.cfg.scheme", "value", "room=7"), values.get(0).get(0));
    }

    @Test
    public void clipboardExitAndRestart() {
        startApp();
        // Main's SetClipboard also takes a label, which does not appear in what GetClipboard
        // returns.
        send(1, "Main", "SetClipboard", args("value", "abc", "label", "room"));
        send(2, "Main", "GetClipboard", null);
        assertEquals(Arrays.asList(2L, 1, args("type", "text", "value", "abc")), reply(2));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Main's RestartApp, like GTApp's, schedules AppActivity on an alarm before exiting.
        assertTrue(exits(() -> send(0, "Main", "RestartApp", null)));
        assertEquals(AppActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

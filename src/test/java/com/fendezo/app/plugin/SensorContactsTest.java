/*
 * Checks two device-facing modules through the app's command path. The gyroscope test registers a
 * shadow sensor before startup, starts the Sensor module, subscribes two sessions, then pushes one
 * event and expects one callback per session. The contacts test installs the Contacts provider
 * below under the contacts authority and drives PhoneContacts listings. The provider's static gate
 * and denied flag hold a scan open or make it fail, and the module's running flag, read by
 * reflection, tells the test when a scan has ended.
 */
package com.fendezo.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fendezo.app.AppTestCase;
import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.engine.LuaEngine;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

public class SensorContactsTest extends AppTestCase {

    @Test
    public void gyroscopeReadingsReachEachListener() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before startApp so it exists when the module looks it up.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        startApp();
        IGTModule sensor = GTApp.getInstance().findModule("Sensor");
        send(0, "Sensor", "Start", null);
        // The module object itself is the listener, so Start must register it and Stop must
        // unregister it.
        assertTrue(shadowOf(sm).hasListener((GTSensor) sensor));
        send(41, "Sensor", "ListenSensorChg", null);
        send(42, "Sensor", "ListenSensorChg", null);

        SensorEvent event = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                new float[]{0.5f, -1.25f, 2f}).build();
        shadowOf(sm).sendSensorEventToListeners(event);

        Map<String, Object> xyz = new HashMap<>();
        xyz.put("x", 0.5);
        xyz.put("y", -1.25);
        xyz.put("z", 2.0);
        List<List<Object>> callbacks = received(LuaEngine.CALL_BACK);
        // The floats 0.5, -1.25 and 2 are exact in both float and double, so the widened values
        // compare equal; session ids arrive as Long, in the order the sessions subscribed.
        assertEquals(Arrays.asList(Arrays.asList(41L, xyz), Arrays.asList(42L, xyz)), callbacks);

        send(0, "Sensor", "Stop", null);
        assertFalse(shadowOf(sm).hasListener((GTSensor) sensor));
    }

    /** The device's contacts: two people, one with two numbers. A closed gate holds the query. */
    public static class Contacts extends ContentProvider {
        /**
         * Both flags are volatile because the test thread sets them while the query runs on the
         * scan thread.
         */
        static volatile boolean denied;
        /**
         * A latch with count 0 lets await return at once; the test swaps in a count-1 latch to
         * block a query until countDown, or until the 5 s timeout.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (denied) {
                // This message is expected verbatim in the failure reply.
                throw new SecurityException("no READ_CONTACTS");
            }
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID});
            // Contact id 7 appears on two rows, so the listing must merge them into one entry
            // holding both numbers in row order.
            cursor.addRow(new Object[]{1, "张三", "13800000001", "7"});
            cursor.addRow(new Object[]{2, "李四", "13800000002", "8"});
            cursor.addRow(new Object[]{3, "张三", "010-5550000", "7"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads the private m_bRunning field of the registered PhoneContacts module, so the test can
     * wait until a scan has finished.
     */
    private static boolean scanning() {
        try {
            Field running = PhoneContacts.class.getDeclaredField("m_bRunning");
            running.setAccessible(true);
            return running.getBoolean(GTApp.getInstance().findModule("PhoneContacts"));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contactsListOneEntryPerContact() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startApp();
        send(51, "PhoneContacts", "ChkAuth", null);
        // A ChkAuth reply is expected as the session id followed by 1.
        assertEquals(Arrays.asList(51L, 1), reply(51));

        send(52, "PhoneContacts", "List", null);
        List<Object> ret = awaitReply(52);
        assertEquals(1, ret.get(1));
        Map<String, Object> zhang = new HashMap<>();
        zhang.put("contactName", "张三");
        zhang.put("phoneList", Arrays.asList("13800000001", "010-5550000"));
        Map<String, Object> li = new HashMap<>();
        li.put("contactName", "李四");
        li.put("phoneList", Arrays.asList("13800000002"));
        assertEquals(new HashSet<>(Arrays.asList(zhang, li)), new HashSet<>((List<Object>) ret.get(2)));

        // The scan runs on its own thread: a second listing meanwhile is told it is busy.
        Contacts.gate = new CountDownLatch(1);
        send(53, "PhoneContacts", "List", null);
        send(54, "PhoneContacts", "List", null);
        // Session 53 is stuck on the closed gate, so 54 must be answered at once with code 0 and
        // the busy message rather than waiting.
        assertEquals(Arrays.asList(54L, 0, Arrays.asList(0, "正在扫描中")), reply(54));
        Contacts.gate.countDown();
        assertEquals(1, awaitReply(53).get(1));
        // Waiting for the flag to clear keeps the next listing from being refused as busy.
        idleUntil(() -> !scanning());

        // A failed query is answered with the error and a later listing runs again.
        Contacts.denied = true;
        send(55, "PhoneContacts", "List", null);
        // The failure reply carries code 1 and the exception's message.
        assertEquals(Arrays.asList(55L, 0, Arrays.asList(1, "no READ_CONTACTS")), awaitReply(55));
        idleUntil(() -> !scanning());
        Contacts.denied = false;
        send(56, "PhoneContacts", "List", null);
        assertEquals(1, awaitReply(56).get(1));
    }
}

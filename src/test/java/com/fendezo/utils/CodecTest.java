/*
 * Reaches every class under test through reflection by name, so that one set of assertions runs
 * against both packages without compiling against either. For GTP, a value is encoded into a fresh
 * ByteArray, the buffer is rewound, the value is decoded, and plain turns any decoded byte buffers
 * into byte lists before comparing against a HashMap of expectations. The other cases check the
 * sizes and limits of the Int29 encoding, that both Str2Key classes give the same key, and how TDF
 * parses a text table with comments, short rows and typed getters.
 */
package com.fendezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GTP, ByteArray, Str2Key and TDF of both shells: com.fendezo and its copy in
 * com.evtalix.h5qp.gtea behave the same, so each case runs on both.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * Class names are built from these prefixes plus a fixed suffix, so each package must hold the
     * same utils and tools classes.
     */
    private static final String[] PACKAGES = {"com.fendezo", "com.evtalix.h5qp.gtea"};

    /**
     * Matches on name and argument count only: a Class target calls a static method, and any other
     * target calls an instance method. When several overloads have that count, each is tried in
     * getMethods order until invoke accepts the argument types; an exception thrown inside the
     * method itself arrives as InvocationTargetException and is passed on.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (IllegalArgumentException e) {
                    // an overload with other parameter types
                }
            }
        }
        // Reached when no method has this name and arity, or when every candidate rejected the
        // argument types.
        throw new NoSuchMethodException(name);
    }

    private static Object byteArray(String pkg) throws Exception {
        return Class.forName(pkg + ".utils.ByteArray").getDeclaredConstructor().newInstance();
    }

    /**
     * encode must answer true, and the position is set back to 0 so that decode starts at the
     * first written byte.
     */
    private static Object roundTrip(String pkg, Object value) throws Exception {
        Class<?> gtp = Class.forName(pkg + ".utils.GTP");
        Object bin = byteArray(pkg);
        assertTrue((Boolean) call(gtp, "encode", value, bin));
        call(bin, "setPosition", 0);
        return plain(call(gtp, "decode", bin));
    }

    /** Decoded binary data as a list of bytes, so both packages' results compare. */
    private static Object plain(Object value) throws Exception {
        // Matching by simple name accepts either package's ByteArray; its raw bytes become a List
        // of Byte, which compares by content, unlike an array.
        if (value != null && value.getClass().getSimpleName().equals("ByteArray")) {
            byte[] raw = (byte[]) call(value, "cloneRawData");
            List<Byte> bytes = new ArrayList<>();
            for (byte b : raw) {
                bytes.add(b);
            }
            return bytes;
        }
        // Maps and lists are rebuilt recursively, so byte buffers nested at any depth are
        // converted too.
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }

    @Test
    public void gtpRoundTripsEveryType() throws Exception {
        for (String pkg : PACKAGES) {
            HashMap<String, Object> inner = new HashMap<>();
            inner.put("k", "v");
            ArrayList<Object> list = new ArrayList<>(Arrays.asList(1, null, "x", inner, new Object()));
            HashMap<String, Object> value = new HashMap<>();
            value.put("null", null);
            value.put("bool", true);
            value.put("byte", (byte) -3);
            value.put("int", -70000);
            value.put("long", 1L << 40);
            value.put("double", -2.5);
            value.put("str", "房间 é ü 1");
            value.put("date", new Date(1700000000000L));
            value.put("bin", new byte[]{1, 2, (byte) 0xff});
            value.put("list", list);
            value.put("map", new TreeMap<>(inner));

            // Derived from the input: the key with a null value is expected to be absent after
            // decoding. The byte array comes back as 1, 2, -1, since 0xff is -1 as a signed byte.
            // In the list, the plain new Object() decodes as null, while the null already in the
            // list stays.
            Map<String, Object> expected = new HashMap<>(value);
            expected.remove("null");
            expected.put("bin", Arrays.asList((byte) 1, (byte) 2, (byte) -1));
            expected.put("list", Arrays.asList(1, null, "x", inner, null));
            assertEquals(pkg, expected, roundTrip(pkg, value));

            // A list holding accented Latin strings, round-tripped on its own.
            ArrayList<Object> latin = new ArrayList<>(Arrays.asList("café", 7, "naïve"));
            assertEquals(pkg, latin, roundTrip(pkg, latin));
        }
    }

    @Test
    public void int29LengthsAndLimit() throws Exception {
        // Each pair straddles a size boundary. Up to three bytes carry 7 bits each, so 0x7f fits
        // in 1 byte, 0x80 needs 2, 0x3fff is the 2-byte maximum and 0x1fffff the 3-byte maximum.
        // The fourth byte then adds 8 bits, giving the 29-bit maximum 0x1fffffff.
        int[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0x1fffffff};
        int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4};
        for (String pkg : PACKAGES) {
            for (int i = 0; i < values.length; i++) {
                Object bin = byteArray(pkg);
                assertTrue((Boolean) call(bin, "writeInt29", values[i]));
                // The buffer starts empty, so its length after one write is the encoded size.
                assertEquals(pkg + " " + values[i], sizes[i], call(bin, "length"));
                call(bin, "setPosition", 0);
                assertEquals(values[i], call(bin, "readInt29"));
            }
            // A value one past the 29-bit maximum and a negative value are both expected to be
            // refused with false.
            assertFalse((Boolean) call(byteArray(pkg), "writeInt29", 0x20000000));
            assertFalse((Boolean) call(byteArray(pkg), "writeInt29", -1));
        }
    }

    @Test
    public void str2KeyIsStableAndAgrees() throws Exception {
        Class<?> mine = Class.forName("com.fendezo.utils.Str2Key");
        Class<?> copy = Class.forName("com.evtalix.h5qp.gtea.utils.Str2Key");
        // Both null, on one class, and the empty string, on the other, are expected to give 0.
        assertEquals(0, call(mine, "Make", (Object) null));
        assertEquals(0, call(copy, "Make", ""));
        for (String s : new String[]{"a", "gtapp", "房间号", "assets/games/g1/g1.js"}) {
            assertEquals(s, call(mine, "Make", s), call(copy, "Make", s));
            // new String(s) is a separate object with the same content, so the key must depend on
            // the characters and not on object identity.
            assertEquals(s, call(mine, "Make", s), call(mine, "Make", new String(s)));
        }
        // Swapping characters must change the key, so the key depends on their order.
        assertNotEquals(call(mine, "Make", "ab"), call(mine, "Make", "ba"));
    }

    private static final String TABLE = "TDF1.0\n d, S, f, V\nid, name, rate, list\n"
            + "// a comment\n-- another\n"
            + "1,\"one\",1.5,[1,\"a\",[2]]\n"
            + "/* a block\n2,\"two\",2.5,[]\n*/\n"
            + "3,\"three\",0.5,[2.5,5000000000]\n"
            + "4,\"short\"\n"
            + "5,\"broken\",1.0,[1,\n";

    @Test
    public void tdfLoadsRowsAndChecksTypes() throws Exception {
        for (String pkg : PACKAGES) {
            Object tdf = Class.forName(pkg + ".tools.TDF").getDeclaredConstructor().newInstance();
            assertTrue((Boolean) call(tdf, "LoadFromStr", TABLE, "t.tdf"));
            // Only rows 1 and 3 are kept, yet the load still answers true, so rows 4 and 5 are
            // skipped without failing it.
            assertEquals(pkg, 2, call(tdf, "GetRecordCount"));
            assertEquals(new Vector<>(Arrays.asList(1, 3)), call(tdf, "ListKeys"));
            // FindIntKey gives the record index: key 3 is record 1, and key 2, which is commented
            // out, gives -1.
            assertEquals(1, call(tdf, "FindIntKey", 3));
            assertEquals(-1, call(tdf, "FindIntKey", 2));
            assertEquals(3, call(tdf, "GetInt", 1, "id"));
            assertEquals("one", call(tdf, "GetStr", 0, "name"));
            assertEquals(0.5, call(tdf, "GetDouble", 1, "rate", 9.0));
            assertEquals(new Vector<>(Arrays.asList(1, "a", new Vector<>(Arrays.asList(2)))), call(tdf, "GetArray", 0, "list"));
            // 5000000000 is beyond int range, so it is expected back as a Long, next to the Double
            // 2.5.
            assertEquals(pkg, new Vector<>(Arrays.asList(2.5, 5000000000L)), call(tdf, "GetArray", 1, "list"));

            // A getter asked for the wrong type, an unknown column or a record past the last (only
            // 0 and 1 exist) returns the default it was given.
            assertEquals(7, call(tdf, "GetInt", 0, "name", 7));
            assertEquals("def", call(tdf, "GetStr", 0, "id", "def"));
            assertEquals("def", call(tdf, "GetStr", 0, "nosuch", "def"));
            assertEquals("def", call(tdf, "GetStr", 5, "name", "def"));
            // Without a default, GetArray on a column that isn't an array gives an empty Vector.
            assertEquals(new Vector<>(), call(tdf, "GetArray", 0, "rate"));

            // Each input must be rejected: a wrong version line, the type letter x, two type
            // letters with one name, and a header with no name line.
            for (String bad : new String[]{"TDF2.0\nd\nid\n1", "TDF1.0\nd,x\nid,n\n1,2", "TDF1.0\nd,s\nid\n1,\"a\"", "TDF1.0\nd"}) {
                // A fresh TDF for each input, so the table loaded above doesn't affect the
                // outcome.
                assertFalse(bad, (Boolean) call(Class.forName(pkg + ".tools.TDF").getDeclaredConstructor().newInstance(),
                        "LoadFromStr", bad, "bad.tdf"));
            }
            // A file that doesn't exist makes LoadFile answer false.
            assertFalse((Boolean) call(tdf, "LoadFile", "/no/such.tdf"));
        }
    }
}

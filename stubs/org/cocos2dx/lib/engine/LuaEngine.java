/*
 * Stand-in for the cocos2d-x Lua engine and its native library (gtea_kernel), which are not to be
 * had here. The shadows beside it take the place of the native methods that Java calls; this class
 * keeps, in order, every payload handed to the engine (GTP-encoded byte arrays, as Lua would
 * receive them) and, per session, what the HTTP worker reported. It answers nothing itself.
 */
package org.cocos2dx.lib.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaEngine {
    public static final String EVENT = "JNIEvent2Module";
    public static final String CALL_RET = "JNICallRet";
    public static final String CALL_BACK = "JNICallBack";
    public static final String LUA_VALUE = "JNISetLuaValue";

    /** One payload handed to the engine: the native entry it came through and its bytes. */
    public static class Payload {
        public final String entry;
        public final byte[] data;

        Payload(String entry, byte[] data) {
            this.entry = entry;
            this.data = data;
        }
    }

    /** What the HTTP worker reported for one session. */
    public static class HttpSession {
        public final List<long[]> progress = new ArrayList<>();
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public Integer finish;
        public String errmsg;
    }

    private static final List<Payload> payloads = new ArrayList<>();
    private static final Map<Integer, HttpSession> sessions = new HashMap<>();

    public static synchronized void receive(String entry, byte[] data) {
        payloads.add(new Payload(entry, data.clone()));
    }

    public static synchronized List<Payload> received() {
        return new ArrayList<>(payloads);
    }

    public static synchronized HttpSession http(int sessionid) {
        HttpSession session = sessions.get(sessionid);
        if (session == null) {
            session = new HttpSession();
            sessions.put(sessionid, session);
        }
        return session;
    }

    public static synchronized void clear() {
        payloads.clear();
        sessions.clear();
    }
}

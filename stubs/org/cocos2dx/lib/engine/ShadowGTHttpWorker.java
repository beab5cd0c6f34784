/*
 * Engine stand-in: takes the place of GTHttpWorker's native callbacks (gtea_kernel) and keeps what
 * each session reported in LuaEngine.
 */
package org.cocos2dx.lib.engine;

import com.fendezo.app.GTHttpWorker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Nothing reaches Lua here: reports are only kept per session, with written bytes held in memory.
 */
@Implements(value = GTHttpWorker.class, isInAndroidSdk = false)
public class ShadowGTHttpWorker {

    @Implementation
    protected static void nativeOnProgress(int sessionid, long total, long nowdl) {
        synchronized (LuaEngine.class) {
            LuaEngine.http(sessionid).progress.add(new long[]{total, nowdl});
        }
    }

    @Implementation
    protected static void nativeOnWriteFile(int sessionid, byte[] data, int datalen) {
        synchronized (LuaEngine.class) {
            LuaEngine.http(sessionid).data.write(data, 0, datalen);
        }
    }

    @Implementation
    protected static void nativeOnFinish(int sessionid, int ok, String errmsg) {
        synchronized (LuaEngine.class) {
            LuaEngine.HttpSession session = LuaEngine.http(sessionid);
            session.finish = ok;
            session.errmsg = errmsg;
        }
    }
}

/*
 * Engine stand-in: takes the place of GTApp's native methods (gtea_kernel) and hands each payload
 * to LuaEngine.
 */
package org.cocos2dx.lib.engine;

import com.fendezo.app.GTApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No Lua runs here: each call just stores a copy of its payload in LuaEngine.
 */
@Implements(value = GTApp.class, isInAndroidSdk = false)
public class ShadowGTApp {

    @Implementation
    protected static void nativeJNIEvent2Module(byte[] barr) {
        LuaEngine.receive(LuaEngine.EVENT, barr);
    }

    @Implementation
    protected static void nativeJNICallRet(byte[] barr) {
        LuaEngine.receive(LuaEngine.CALL_RET, barr);
    }

    @Implementation
    protected static void nativeJNICallBack(byte[] barr) {
        LuaEngine.receive(LuaEngine.CALL_BACK, barr);
    }

    @Implementation
    protected static void nativeJNISetLuaValue(byte[] barr) {
        LuaEngine.receive(LuaEngine.LUA_VALUE, barr);
    }
}

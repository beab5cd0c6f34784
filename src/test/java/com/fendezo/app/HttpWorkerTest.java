package com.fendezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fendezo.utils.ByteArray;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.engine.LuaEngine;
import org.junit.Test;

public class HttpWorkerTest extends AppTestCase {

    /**
     * Builds the GTP-encoded agv that StartWork takes: a headers map carrying X-Test, plus a
     * ByteArray body under "data" only when post is not null.
     */
    private static byte[] args(String header, String post) {
        Map<String, Object> agv = new HashMap<>();
        Map<String, Object> headers = new HashMap<>();
        headers.put("X-Test", header);
        agv.put("headers", headers);
        if (post != null) {
            ByteArray data = new ByteArray();
            data.writeUTF8Bytes(post);
            agv.put("data", data);
        }
        return encode(agv);
    }

    @Test
    public void getDownAndPostReachEngine() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/res.bin", "payload-data".getBytes("UTF-8"));

            GTHttpWorker.StartWork("get", server.url("/res.bin"), 1, 3000, args("h1", null));
            LuaEngine.HttpSession get = LuaEngine.http(1);
            assertEquals(Integer.valueOf(0), get.finish);
            assertEquals("payload-data", get.data.toString("UTF-8"));
            // The last progress entry's second element is the byte count; "payload-data" is 12
            // bytes, so it reads 12.
            assertEquals(12L, get.progress.get(get.progress.size() - 1)[1]);
            assertEquals("h1", server.lastHeader);

            // The down mode is given a timeout of 0 and still gets the full body.
            GTHttpWorker.StartWork("down", server.url("/res.bin"), 2, 0, args("h2", null));
            assertEquals("payload-data", LuaEngine.http(2).data.toString("UTF-8"));

            GTHttpWorker.StartWork("post", server.url("/res.bin"), 3, 3000, args("h3", "a=1&b=2"));
            assertEquals(Integer.valueOf(0), LuaEngine.http(3).finish);
            assertEquals("a=1&b=2", server.lastBody);
            assertTrue(server.requests().contains("POST /res.bin"));
        }
    }

    @Test
    public void errorsGiveTheirFinishCodes() throws Exception {
        try (LocalServer server = new LocalServer()) {
            GTHttpWorker.StartWork("get", server.url("/missing"), 4, 3000, args("h", null));
            // An HTTP error status gives finish code 2 and an errmsg that ends with the status,
            // here 404.
            assertEquals(Integer.valueOf(2), LuaEngine.http(4).finish);
            assertEquals("服务器返回错误 - 404", LuaEngine.http(4).errmsg);
        }
        int closedPort;
        // Binds an ephemeral port and closes it at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GTHttpWorker.StartWork("get", "http://127.0.0.1:" + closedPort + "/x", 5, 3000, args("h", null));
        // A refused connection gives finish code 1.
        assertEquals(Integer.valueOf(1), LuaEngine.http(5).finish);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network reported by the shadow ConnectivityManager, the request ends with finish
        // code 3.
        shadowOf(cm).clearAllNetworks();
        GTHttpWorker.StartWork("post", "http://127.0.0.1:" + closedPort + "/x", 6, 3000, args("h", "d"));
        assertEquals(Integer.valueOf(3), LuaEngine.http(6).finish);
    }
}

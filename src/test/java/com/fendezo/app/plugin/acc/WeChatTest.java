/*
 * Tests the WeChat module against a WeChat package installed on the shadow package manager.
 * installWeChat signs that package with the signature the WeChat SDK reads from its own class, so
 * the SDK sees WeChat as installed. sentToWeChat reads the request the SDK started in that
 * package. weChatAnswers sends a response back through the SDK's channel and opens WXCallBack with
 * the resulting intent, which must complete the pending session's reply. Transactions are expected
 * to end with the session id.
 */
package com.fendezo.app.plugin.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fendezo.app.AppTestCase;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeChatTest extends AppTestCase {

    /** Puts a WeChat app on the device, signed as the SDK expects WeChat to be. */
    private void installWeChat() throws Exception {
        // The expected signature is a private SDK constant, read by reflection so the installed
        // package carries the value this SDK checks.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // The launcher activity with a MAIN/LAUNCHER filter is what OpenWechat is expected to
        // start.
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    /** The request the SDK handed to WeChat, or null. */
    private Bundle sentToWeChat() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // A request must be addressed to the WeChat package; a started activity in any other
        // package fails the test.
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat answers: the SDK's channel carries the response to the app's WXEntryActivity. */
    private void weChatAnswers(BaseResp resp, String transaction) {
        // The response carries the request's transaction, which ends in the session id being
        // answered.
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wxdlmj";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ftiger.dlmj.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXCallBack.class, answer).setup();
    }

    /**
     * Writes a 40 × 30 PNG of one colour to a temp file and returns its path, giving the share
     * tests an image that exists.
     */
    private static String image() throws Exception {
        File file = File.createTempFile("wximg", ".png");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void notInstalledFailsEveryEvent() {
        startApp();
        long session = 1;
        // Without the WeChat package, every event (sessions 1 to 6) must fail at once with code 0
        // and the install prompt.
        for (String event : new String[]{"Login", "SendText", "SendURL", "SendImage", "Pay", "OpenWechat"}) {
            send(session, "WeChat", event, new HashMap<>());
            assertEquals(Arrays.asList(session, 0, Arrays.asList(0, "请先安装微信！")), reply(session));
            session++;
        }
    }

    @Test
    public void loginAnswersWithTheCodeOrItsError() throws Exception {
        installWeChat();
        startApp();
        send(5, "WeChat", "Login", new HashMap<>());
        Bundle req = sentToWeChat();
        assertEquals("snsapi_userinfo", req.getString("_wxapi_sendauth_req_scope"));
        String transaction = req.getString("_wxapi_basereq_transaction");
        // The transaction is expected as "auth/", digits, then "/5", the session that asked.
        assertTrue(transaction, transaction.matches("auth/\\d+/5"));

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "c0de";
        weChatAnswers(ok, transaction);
        Map<String, Object> code = new HashMap<>();
        code.put("code", "c0de");
        assertEquals(Arrays.asList(5L, 1, code), reply(5));

        send(6, "WeChat", "Login", new HashMap<>());
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatAnswers(cancel, sentToWeChat().getString("_wxapi_basereq_transaction"));
        // User cancel is expected as code 10, and auth denied below as code 11.
        assertEquals(10, ((List<?>) reply(6).get(2)).get(0));

        send(7, "WeChat", "Login", new HashMap<>());
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        weChatAnswers(denied, sentToWeChat().getString("_wxapi_basereq_transaction"));
        assertEquals(11, ((List<?>) reply(7).get(2)).get(0));

        send(8, "WeChat", "Login", new HashMap<>());
        // When no answer comes and the activity pauses and resumes, the pending login is expected
        // to end with code 14.
        controller.pause().resume();
        assertEquals(14, ((List<?>) reply(8).get(2)).get(0));
    }

    @Test
    public void sharesAndPaySendTheirRequests() throws Exception {
        installWeChat();
        startApp();
        Map<String, Object> text = new HashMap<>();
        text.put("text", "来打牌");
        text.put("scene", "timeline");
        send(11, "WeChat", "SendText", text);
        Bundle req = sentToWeChat();
        assertEquals("来打牌", req.getString("_wxtextobject_text"));
        // "timeline" must map to the SDK's timeline scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(req.getString("_wxapi_basereq_transaction").matches("text/\\d+/11"));

        Map<String, Object> url = new HashMap<>();
        url.put("url", "https://example.com/room/1");
        url.put("title", "房间");
        url.put("desc", "来打牌");
        send(12, "WeChat", "SendURL", url);
        // Without "img" the URL share is refused with code 2; once an image is given, its bytes
        // are expected as a non-empty thumbnail.
        assertEquals(Arrays.asList(12L, 0, Arrays.asList(2, "参数不足")), reply(12));
        url.put("img", image());
        send(13, "WeChat", "SendURL", url);
        req = sentToWeChat();
        assertTrue(req.getString("_wxapi_basereq_transaction").matches("webpage/\\d+/13"));
        assertTrue(req.getByteArray("_wxobject_thumbdata").length > 0);

        Map<String, Object> img = new HashMap<>();
        img.put("img", "/no/such.png");
        send(14, "WeChat", "SendImage", img);
        // A path with no file is refused with code 3 before anything is sent.
        assertEquals(Arrays.asList(14L, 0, Arrays.asList(3, "图片不存在")), reply(14));
        img.put("img", image());
        send(15, "WeChat", "SendImage", img);
        assertTrue(sentToWeChat().getString("_wxapi_basereq_transaction").matches("img/\\d+/15"));

        Map<String, Object> pay = new HashMap<>();
        pay.put("partnerid", "p");
        pay.put("prepayid", "wx1");
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", "n");
        pay.put("sign", "s");
        send(16, "WeChat", "Pay", pay);
        // The request lacks "timestamp", so Pay is refused with code 2.
        assertEquals(Arrays.asList(16L, 0, Arrays.asList(2, "参数不足")), reply(16));
        pay.put("timestamp", 1700000000);
        send(17, "WeChat", "Pay", pay);
        req = sentToWeChat();
        assertEquals("wx1", req.getString("_wxapi_payreq_prepayid"));
        assertTrue(req.getString("_wxapi_basereq_transaction").matches("pay/\\d+/17"));
        // A pay request sent to WeChat gets no immediate reply; the session stays open for
        // WeChat's answer.
        assertNull(reply(17));

        send(18, "WeChat", "OpenWechat", new HashMap<>());
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

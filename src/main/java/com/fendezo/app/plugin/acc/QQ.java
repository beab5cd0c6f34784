/*
 * Bridges login and logout requests from the native side to the Tencent QQ SDK, and answers each
 * login through GTApp by its session id. The constructor resolves the app id once into a static
 * field, creates the Tencent instance and registers the module as "QQ". onJniEvent sends "Login"
 * to Login, which keeps at most one pending session in m_nCurSessionID. The loginListener
 * callbacks store the returned token, answer that session and reset it to 0. Logout just ends a
 * valid SDK session and sends no reply.
 */
package com.fendezo.app.plugin.acc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.fendezo.tools.SysTools;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//module name : QQ
public class QQ implements IGTModule {

    /**
     * Shared by all instances and resolved only once; it stays null when the meta-data is missing
     * or is not an Integer.
     */
    public static String APP_ID = null;
    private Tencent m_API;
    private Activity m_Activity;
    /**
     * Session id of the pending login, where 0 means none is pending; each reply path copies it
     * and resets it to 0 before answering.
     */
    private Long m_nCurSessionID = Long.valueOf(0);
    /**
     * Wall-clock millisecond deadline of the pending login's 30-second window, set in Login.
     */
    private long m_nNextCallTime = 0;
    public IUiListener loginListener = new BaseUiListener() {

        @Override
        protected void doComplete(JSONObject values) {
            // Must run first, so that getOpenId and getAccessToken on the next line return values
            // from this response rather than older ones.
            initOpenidAndToken(values);
            OnLoginOK(m_API.getOpenId(),m_API.getAccessToken());
        }

        @Override
        protected void doCancel() {
            // The session is cleared before replying, so it is free for a new Login; a cancel is
            // reported as error 1, and an SDK error as error 2 with the SDK's message.
            Long sessionid = m_nCurSessionID;
            m_nCurSessionID = 0L;
            GTApp.JniCallRetErr(sessionid,1,"用户取消",null);
        }

        @Override
        protected void doError(UiError e) {
            Long sessionid = m_nCurSessionID;
            m_nCurSessionID = 0L;
            GTApp.JniCallRetErr(sessionid,2,e.errorMessage,null);
        }

    };

    ///////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////
    public QQ(Activity ctx)
    {
        m_Activity = ctx;
        if(APP_ID == null){
            Integer appid = null;
            // Only an Integer value is accepted; any other type leaves APP_ID null.
            if(SysTools.getAppMetaData("com.fendezo.appinfo.qq.appid") instanceof Integer)
                appid = (Integer)SysTools.getAppMetaData("com.fendezo.appinfo.qq.appid");
            if(appid != null)
                APP_ID = appid.toString();
        }
        // Without an app id, m_API stays null and the module is not registered under "QQ".
        if (APP_ID != null){
            m_API = Tencent.createInstance(APP_ID, ctx.getApplicationContext());
            GTApp.getInstance().RegModule("QQ", this);
        }
    }

    ///////////////////////////////////////////////////////////
    // 实现接口
    ///////////////////////////////////////////////////////////
    public void onJniEvent(Long sessionid, String evename, Map<String,Object> evebody)
    {
        if(evename.equals("Login")){
            Login(sessionid);
        }
        else if(evename.equals("Logout")){
            // Logout answers nothing to the caller, so its sessionid goes unused.
            if(m_API.isSessionValid())
                m_API.logout(m_Activity.getApplicationContext());
        }
    }
    public void onJavaEvent(String evename, Bundle evebody)
    {

    }
    public void onAppResume(){}
    public void onAppPause(){}
    public void onAppDestroy(){}

    ///////////////////////////////////////////////////////////
    // 实现代码
    ///////////////////////////////////////////////////////////
    private class BaseUiListener implements IUiListener {

        public void onComplete(Object response) {
            // The cast assumes the SDK hands a JSONObject to onComplete; the subclass overrides
            // only the do* hooks.
            JSONObject jsonResponse = (JSONObject) response;
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {

        }

        public void onError(UiError e) {
            doError(e);
        }

        protected void doError(UiError e) {

        }

        public void onCancel() {
            doCancel();
        }

        protected void doCancel() {

        }
    }

    /**
     * A missing key makes getString throw, and the exception is swallowed; if any of the three
     * values is empty, the SDK keeps its earlier token and openid.
     */
    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                m_API.setAccessToken(token, expires);
                m_API.setOpenId(openId);
            }
        } catch(Exception e) {
        }
    }

    private void OnLoginOK(String openid,String access_token){
        HashMap<String, Object> args = new HashMap<>();
        args.put("openid", openid);
        args.put("access_token", access_token);
        Long sessionid = m_nCurSessionID;
        m_nCurSessionID = 0L;
        GTApp.JniCallRetOk(sessionid,args);
    }

    private void Login(Long sessionid){
        // While a login is pending, a new request within 30 seconds of its start is answered with
        // error 0. After that window the pending login is given up and the new one starts.
        if(m_nCurSessionID.longValue() != 0L && m_nNextCallTime > System.currentTimeMillis()){
            GTApp.JniCallRetErr(sessionid,0,"正在登录中",null);
        }
        else{
            m_nCurSessionID = sessionid;
            m_nNextCallTime = System.currentTimeMillis()+30000;
            // When the cached session is not valid, it is logged out before a fresh login with
            // both scopes; a valid session is answered at once from the cached openid and token.
            if(!m_API.isSessionValid()){
                m_API.logout(m_Activity.getApplicationContext());
                m_API.login(m_Activity,"get_simple_userinfo,get_user_info",loginListener);
            }else{
                OnLoginOK(m_API.getOpenId(),m_API.getAccessToken());
            }
        }
    }

}

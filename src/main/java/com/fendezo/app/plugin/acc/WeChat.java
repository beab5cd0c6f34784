/*
 * Bridges native requests to the WeChat open SDK for login, sharing text, web pages or images, and
 * payment, answering each through GTApp by session id. onJniEvent records the id in
 * m_szWaitSession and sends an SDK request whose transaction string "type/time/sessionid" carries
 * the id. The SDK's reply reaches onResp through WXCallBack and handleIntent; onResp parses the id
 * back, drops it from the wait list, and answers ok or an error code. onAppResume answers every id
 * still waiting with error 14 and empties the list.
 */
package com.fendezo.app.plugin.acc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.fendezo.tools.SysTools;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WeChat implements IGTModule,IWXAPIEventHandler{

    ///////////////////////////////////////////////////////////
    // 自身成员
    ///////////////////////////////////////////////////////////
    public static String APP_ID = null;
    /**
     * Static so that the static isWXAppInstalled can use it; it is null until a constructor finds
     * an app id.
     */
    private static IWXAPI m_API;
    /**
     * Ids whose request was sent but whose SDK reply has not yet come back through onResp.
     */
    private ArrayList<Long> m_szWaitSession;

    ///////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////
    public WeChat(Context ctx)
    {
        if(APP_ID == null){
            // The meta-data value is cast to String.
            APP_ID = (String)SysTools.getAppMetaData("com.fendezo.appinfo.wechat.appid");
        }
        if (APP_ID != null){
            m_API = WXAPIFactory.createWXAPI(ctx, APP_ID,true);
            m_API.registerApp(APP_ID);
            GTApp.getInstance().RegModule("WeChat", this);
        }
        // Created even without an app id, so onAppResume can always iterate it.
        m_szWaitSession = new ArrayList<Long>();
    }

    ///////////////////////////////////////////////////////////
    // 实现接口
    ///////////////////////////////////////////////////////////
    public void onJniEvent(Long sessionid, String evename, Map<String,Object> evebody)
    {
        //proc errorcode
        if(!isWXAppInstalled()){
            GTApp.JniCallRetErr(sessionid, 0, "请先安装微信！", null);
            return;
        }
        //handle event
        if(sessionid >= 0)
            m_szWaitSession.add(sessionid);
        if(evename.equals("Login")){
            Login(sessionid);
        }
        else if(evename.equals("SendText")){
            SendText(sessionid,evebody);
        }
        else if(evename.equals("SendURL")){
            SendURL(sessionid,evebody);
        }
        else if(evename.equals("SendImage")){
            SendImage(sessionid,evebody);
        }
        else if(evename.equals("Pay")){
            Pay(sessionid,evebody);
        }
        else if(evename.equals("OpenWechat")){
            // "OpenWechat" builds no SDK request, so its recorded id is answered only by
            // onAppResume.
            if(m_API.isWXAppInstalled())
                m_API.openWXApp();
        }

    }

    public void onJavaEvent(String evename, Bundle evebody)
    {

    }
    public void onAppResume(){
        // Every id still waiting is answered with error 14 and the list is emptied, so no id is
        // answered twice from here.
        Iterator<Long> it = m_szWaitSession.iterator();
        while(it.hasNext()){
            GTApp.JniCallRetErr(it.next(), 14, "选择留在微信，其后才返回App", null);
        }
        m_szWaitSession.clear();
    }
    public void onAppPause(){}
    public void onAppDestroy(){}
    ///////////////////////////////////////////////////////////
    // 扩展接口
    ///////////////////////////////////////////////////////////
    public boolean handleIntent(Intent intent) {
        // The SDK parses the intent and calls back onReq or onResp on this object.
        return m_API.handleIntent(intent, this);
    }

    public static boolean isWXAppInstalled(){

        return m_API == null ? false : m_API.isWXAppInstalled();
    }

    ///////////////////////////////////////////////////////////
    // 回调处理
    ///////////////////////////////////////////////////////////
     @Override
     public void onReq(BaseReq baseReq) {

     }
      @Override
      public void onResp(BaseResp baseResp) {
        //proc transaction
        Long sessionid = 0L;
        // For example, "auth/123/42" splits into three parts and yields session 42; any other part
        // count leaves the id at 0.
        if (baseResp.transaction != null) {
            String szTransaction[]  = baseResp.transaction.split("/");
            if(szTransaction.length == 3)
                sessionid = Long.parseLong(szTransaction[2]);
        }
        if (sessionid > 0) {
            // Because sessionid is a Long, this calls remove(Object) and deletes the matching
            // element rather than an index.
            m_szWaitSession.remove(sessionid);
        }
        //procerror
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_OK:
                OnWXRespOk(sessionid,baseResp);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                GTApp.JniCallRetErr(sessionid,11,"拒绝授权",null);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                GTApp.JniCallRetErr(sessionid,10,"用户取消操作",null);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                GTApp.JniCallRetErr(sessionid,12,"支付签名或app错误",null);
                break;
            default:
                GTApp.JniCallRetErr(sessionid,13,baseResp.errStr,null);
                break;
        }
    }

    ///////////////////////////////////////////////////////////
    // 实现代码
    ///////////////////////////////////////////////////////////
    private String buildTransaction(String type,Long sessionid) {
        // The timestamp keeps transaction strings distinct between calls; onResp expects exactly
        // three parts, so type must not contain "/".
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/");
        sb.append(System.currentTimeMillis());
        sb.append("/");
        sb.append(sessionid);
        return sb.toString();
    }

    private int getMsgScene(String scene){
        // Null or unrecognised scene names fall back to a chat-session share.
        int msgscene = SendMessageToWX.Req.WXSceneSession;
        if(scene != null){
            if(scene.equals("session"))
                msgscene = SendMessageToWX.Req.WXSceneSession;
            else if(scene.equals("timeline"))
                msgscene = SendMessageToWX.Req.WXSceneTimeline;
            else if(scene.equals("favorite"))
                msgscene = SendMessageToWX.Req.WXSceneFavorite;
        }
        return msgscene;
    }

    //proc response
    private void OnWXRespOk(Long sessionid,BaseResp baseResp){
        if(sessionid <= 0){	//no callback for this call
            return;
        }
        HashMap<String, Object> retArgs = new HashMap<String, Object>();
        // Only an auth reply carries data, the code; message and pay replies answer an empty map,
        // and other types answer nothing.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                retArgs.put("code", ((SendAuth.Resp) baseResp).code);
                GTApp.JniCallRetOk(sessionid, retArgs);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                GTApp.JniCallRetOk(sessionid,retArgs);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                GTApp.JniCallRetOk(sessionid,retArgs);
                break;
        }
    }

    //ret error on req-call
    private void RetCallError(int errflag,String errmsg,Long sessionid){
        // Only positive ids get a reply, matching the check in OnWXRespOk.
        if(sessionid > 0){
            GTApp.JniCallRetErr(sessionid,errflag,errmsg,null);
        }
    }

    //login from wechat
    private void Login(Long sessionid){
        SendAuth.Req req = new SendAuth.Req();
        req.transaction = buildTransaction("auth",sessionid);
        // This scope asks for user info authorisation; the answer comes back later as the auth
        // code in OnWXRespOk.
        req.scope = "snsapi_userinfo";
        m_API.sendReq(req);
    }

    //send Text
    private void SendText(Long sessionid,Map<String,Object> evebody){
        // Unlike the other senders, it checks neither value for null before building the request.
        String scene = (String)evebody.get("scene");
        String text = (String)evebody.get("text");
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text",sessionid);
        req.scene = getMsgScene(scene);
        req.message = msg;
        m_API.sendReq(req);
    }

    //send Webpage
    private void SendURL(Long sessionid,Map<String,Object> evebody){
        String scene = (String)evebody.get("scene");
        String url= (String)evebody.get("url");
        String title = (String)evebody.get("title");
        String desc = (String)evebody.get("desc");
        String imgfile= (String)evebody.get("img");
        // Any of the four values missing gives error 2, and an unloadable thumbnail gives error 3;
        // both return before any request is sent.
        if(url == null || title == null || desc == null || imgfile == null){
            RetCallError(2,"参数不足",sessionid);
            return;
        }
        Bitmap thumb = SysTools.getImageFromFile(imgfile);
        if(thumb == null){
            RetCallError(3,"缩略图不存在",sessionid);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = SysTools.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage",sessionid);
        req.scene = getMsgScene(scene);
        req.message = msg;
        m_API.sendReq(req);
    }

    //send Image
    private void SendImage(Long sessionid,Map<String,Object> evebody){
        String scene = (String)evebody.get("scene");
        String img = (String)evebody.get("img");
        Integer thumb_scale = (Integer)evebody.get("thumb_scale");
        if(img == null){
            RetCallError(2,"参数不足",sessionid);
            return;
        }
        Bitmap bmp = SysTools.getImageFromFile(img);
        if(bmp == null){
            RetCallError(3,"图片不存在",sessionid);
            return;
        }
        // thumb_scale is a percentage of the image size; a missing or non-positive value becomes
        // 10, so a 1080x720 image gives a 108x72 thumbnail, with integer division truncating.
        if(thumb_scale == null || thumb_scale <= 0)
            thumb_scale = 10;
        WXMediaMessage msg = new WXMediaMessage();
        WXImageObject imgObj = new WXImageObject(bmp);
        msg.mediaObject = imgObj;

        // The thumbnail is scaled from bmp, so this must come before the recycle on the next line.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,
                bmp.getWidth()*thumb_scale/100, bmp.getHeight() * thumb_scale /100,true);
        bmp.recycle();
        msg.thumbData = SysTools.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img",sessionid);
        req.scene = getMsgScene(scene);
        req.message = msg;
        m_API.sendReq(req);
    }

    //Pay
    private void Pay(Long sessionid,Map<String,Object> evebody){
        String partnerId = (String)evebody.get("partnerid");
        String prepayId = (String)evebody.get("prepayid");
        String packageValue = (String)evebody.get("package");
        String nonceStr = (String)evebody.get("noncestr");
        // The timestamp may arrive as any type and is converted with toString; a missing one stays
        // null so that the check below answers error 2.
        Object timeObj = evebody.get("timestamp");
        // If any value is missing, the request is answered with error 2 and no request is sent.
        String timeStamp = timeObj == null ? null : timeObj.toString();
        String sign = (String)evebody.get("sign");
        if(prepayId == null || partnerId == null || packageValue == null || nonceStr == null || timeStamp== null || sign == null){
            RetCallError(2,"参数不足",sessionid);
            return;
        }
        PayReq req = new PayReq();
        req.transaction = buildTransaction("pay",sessionid);
        // The app id comes from the static APP_ID resolved in the constructor, not from the
        // request.
        req.appId = APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        m_API.sendReq(req);
    }
}

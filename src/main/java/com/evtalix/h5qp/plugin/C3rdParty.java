/*
 * Wraps a channel-specific plugin class behind I3rdParty. The class is picked by channel key,
 * loaded by reflection, and each call is forwarded to the matching public method on one plugin
 * instance. The constructor resolves and instantiates the class, stores the activity, hands the
 * plugin this wrapper and the activity, then forwards OnCreate. Action, Login, Logout, Switch, Pay
 * and Share first claim a single pending callback ID, and while one is pending any further request
 * is answered with an error instead. Errors, including exceptions thrown inside the plugin, are
 * posted as THIRD_PARTY_ERROR messages to the activity's handler.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class C3rdParty implements I3rdParty {

    /**
     * Plugin class and its single instance; forwarded calls look up methods on cClass and invoke
     * them on obj.
     */
    private Class<?> cClass;
    private Object obj;
    private MainActivity mActivity;
    /**
     * Callback ID of the request currently pending; 0 means none, which allows one such request at
     * a time.
     */
    private int cbID = 0;
    /**
     * Channel key to plugin class name; each wrapper builds its own copy, and a key missing here
     * yields a null name.
     */
    private Map<String, String> allClass = new HashMap<String, String>() {
        {
            put("qihoo", "com.daisi.kdby.plugin.QihooPluginActivity");
            put("huawei", "com.daisi.kdby.plugin.HuaweiPluginActivity");
            put("baidu", "com.daisi.kdby.plugin.BaiduPluginActivity");
            put("vivo", "com.daisi.kdby.plugin.VivoPluginActivity");
            put("ddl", "com.haowan99.ddz.ddl.DDLPluginActivity");
            put("tipcat", "com.evtalix.tipcat.TipcatPluginActivity");
        }
    };

    public C3rdParty(String channel, MainActivity context, Bundle savedInstanceState) {
        String className = this.allClass.get(channel);
        try {
            // Class.forName also runs the class's static initialisers, and newInstance needs an
            // accessible no-argument constructor.
            this.cClass = Class.forName(className);
            this.obj = cClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // 保存引用
        mActivity = context;
        // mActivity is set first because error reporting from any forwarded call reads it;
        // Set3rdParty runs before OnCreate so the plugin already holds the wrapper and activity
        // when its OnCreate executes.
        this.Set3rdParty(this, context);

        // 执行创建函数
        this.OnCreate(savedInstanceState);
    }

    // 获取当前回调ID
    public int getCallbackID() {
        return this.cbID;
    }
    // 设置当前回调ID
    private void setCallbackID(int cbID) {
        this.cbID = cbID;
    }
    // ID重置
    public void resetCallbackID() {
        // Storing 0 frees the slot so the next request is accepted.
        this.setCallbackID(0);
    }
    // 检查回调ID是否相等
    public boolean checkErrorId(int cbID) {
        // With no request pending this is true only for 0.
        return cbID == this.getCallbackID();
    }
    // 校验回调信息
    private boolean checkCallbackID(Map<String, Object> hashMap) {
        // callbackId must be a decimal string. Example: "12" with nothing pending stores 12 and
        // returns true; a following "13" gets an error addressed to 13, and 12 stays pending.
        int cbID = Integer.valueOf((String)hashMap.get("callbackId"));
        if (this.getCallbackID() != 0) {
            this.callError(cbID, mActivity.sdk, "\u4e0a\u4e00\u64cd\u4f5c\u672a\u5b8c\u6210");
            return false;
        } else {
            this.setCallbackID(cbID);
            return true;
        }
    }
    // 校验支付参数信息
    private boolean checkPayData(Map<String, Object> hashMap){
        // Only the presence of the "pay" entry is checked, not its contents.
        Map<String, Object> payInfo = (Map<String, Object>)hashMap.get("pay");
        if (payInfo == null) {
            this.callError(Integer.valueOf((String) hashMap.get("callbackId")), mActivity.sdk, "\u53c2\u6570\u4e0d\u5168\uff01");
            return false;
        } else {
            return true;
        }
    }
    // 回调函数错误统一处理
    private void callError(int callbackId, String sdk, String errMsg){
        // The error reaches the activity through its handler, carrying the request's ID, the
        // activity's sdk value as channel, and the message text.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("callbackId", callbackId);
        data.putString("channel", sdk);
        data.putString("errMsg", errMsg);
        msg.what = MainActivity.THIRD_PARTY_ERROR;
        msg.setData(data);
        mActivity.handler.sendMessage(msg);
    }

    @Override
    public void Init() {
        // Calls without types pass an empty varargs array, not null, so getMethod looks up a
        // no-argument method.
        Method method = this.GetMethod("Init");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnCreate(Bundle savedInstanceState) {
        // The explicit Object[] becomes the argument list itself, so a null savedInstanceState is
        // passed as one null argument.
        Method method = this.GetMethod("OnCreate", new Class[] { Bundle.class });
        this.ExecuteMethod(method, new Object[] { savedInstanceState });
    }

    @Override
    public void OnStart() {
        Method method = this.GetMethod("OnStart");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnRestart() {
        Method method = this.GetMethod("OnRestart");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnPause() {
        Method method = this.GetMethod("OnPause");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnResume() {
        Method method = this.GetMethod("OnResume");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnStop() {
        Method method = this.GetMethod("OnStop");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnDestroy() {
        Method method = this.GetMethod("OnDestroy");
        this.ExecuteMethod(method);
    }

    @Override
    public void Action(Map<String, Object> data) {
        if (!this.checkCallbackID(data)) return;
        Method method = this.GetMethod("Action", new Class[] { Map.class });
        // The map is not an Object[], so varargs wraps it into a one-argument list.
        this.ExecuteMethod(method, data);
    }

    @Override
    public void Login(Map<String, Object> data) {
        if (!this.checkCallbackID(data)) return;
        Method method = this.GetMethod("Login", new Class[] {Map.class});
        this.ExecuteMethod(method, data);
    }

    @Override
    public void Logout(Map<String, Object> data) {
        if (!this.checkCallbackID(data)) return;
        Method method = this.GetMethod("Logout", new Class[] {Map.class});
        this.ExecuteMethod(method, data);
    }

    @Override
    public void Switch(Map<String, Object> data) {
        if (!this.checkCallbackID(data)) return;
        Method method = this.GetMethod("Switch", new Class[] {Map.class});
        this.ExecuteMethod(method, data);
    }

    @Override
    public void Pay(Map<String, Object> data) {
        // The callback ID is claimed before the pay data is checked, so a missing "pay" entry is
        // reported under that ID.
        if (!this.checkCallbackID(data) || !this.checkPayData(data)) return;
        Method method = this.GetMethod("Pay", new Class[] {Map.class});
        this.ExecuteMethod(method, data);
    }

    @Override
    public void Share(Map<String, Object> data) {
        if (!this.checkCallbackID(data)) return;
        Method method = this.GetMethod("Share", new Class[] {Map.class});
        this.ExecuteMethod(method, data);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Method method = this.GetMethod("onNewIntent", new Class[] {Activity.class, Intent.class});
        this.ExecuteMethod(method, activity, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Method method = this.GetMethod("onActivityResult", new Class[] {int.class, int.class, Intent.class});
        // The ints are boxed here and unboxed by invoke to match the int parameters.
        this.ExecuteMethod(method, requestCode, resultCode, data);
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method prints a
     * stack trace and returns null.
     */
    private Method GetMethod(String functionName, Class<?>... parameterTypes) {
        Method method = null;

        try {
            if (parameterTypes == null) {
                method = this.cClass.getMethod(functionName);
            } else {
                method = this.cClass.getMethod(functionName, parameterTypes);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return method;
    }

    /**
     * Exceptions thrown by the plugin arrive as InvocationTargetException; a pending callback then
     * gets the error, which frees its slot, and callers get on with a null result.
     */
    private Object ExecuteMethod(Method method, Object... args) {
        Object result = null;
        try {
            // A null array would only come from an explicit null argument; otherwise the array is
            // passed as the plugin method's arguments.
            if (args == null) {
                result = method.invoke(this.obj);
            } else {
                result = method.invoke(this.obj, args);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            if (this.getCallbackID() != 0) {
                this.callError(this.getCallbackID(), mActivity.sdk, String.valueOf(e.getCause()));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void Set3rdParty(C3rdParty _3rdParty, MainActivity activity) {
        Method method = this.GetMethod("Set3rdParty", new Class[] { C3rdParty.class, MainActivity.class });
        // The plugin method must declare exactly these parameter types or the lookup fails.
        this.ExecuteMethod(method, _3rdParty, activity);
    }

    @Override
    public void SendUserInfo(Map<String, Object> data) {
        // Forwards to the plugin's SDKGetUserInfo, not a method named SendUserInfo.
        Method method = this.GetMethod("SDKGetUserInfo", new Class[] { Map.class });
        this.ExecuteMethod(method, data);
    }

    @Override
    public void OnBackPressed() {
        Method method = this.GetMethod("OnBackPressed");
        this.ExecuteMethod(method);
    }

    @Override
    public void OnKeyDown() {
        Method method = this.GetMethod("OnKeyDown");
        this.ExecuteMethod(method);
    }
}

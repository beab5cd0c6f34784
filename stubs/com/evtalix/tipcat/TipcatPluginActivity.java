/*
 * Stand-in for the "tipcat" channel plugin (sign-in and payment SDK of the channel), which can't be
 * had here. C3rdParty loads it by reflection and calls exactly these methods. It signs in, out and
 * shares with the request's own data, never takes a payment (Pay always answers unpaid) and hands
 * the back key to the page. Every call is logged under the tag "TipcatPlugin".
 */
package com.evtalix.tipcat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evtalix.h5qp.MainActivity;
import com.evtalix.h5qp.plugin.C3rdParty;

import java.util.Map;

import org.json.JSONObject;

public class TipcatPluginActivity {
    public static final String TAG = "TipcatPlugin";
    public static final String CHANNEL = "tipcat";

    private MainActivity mActivity;

    public TipcatPluginActivity() {
    }

    public void Set3rdParty(C3rdParty _3rdParty, MainActivity activity) {
        Log.d(TAG, "Set3rdParty");
        mActivity = activity;
    }

    public void Init() {
        Log.d(TAG, "Init");
    }

    public void OnCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
    }

    public void OnStart() {
        Log.d(TAG, "OnStart");
    }

    public void OnRestart() {
        Log.d(TAG, "OnRestart");
    }

    public void OnPause() {
        Log.d(TAG, "OnPause");
    }

    public void OnResume() {
        Log.d(TAG, "OnResume");
    }

    public void OnStop() {
        Log.d(TAG, "OnStop");
    }

    public void OnDestroy() {
        Log.d(TAG, "OnDestroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
    }

    public void Login(Map<String, Object> data) {
        succeed("Login", data);
    }

    public void Logout(Map<String, Object> data) {
        succeed("Logout", data);
    }

    public void Switch(Map<String, Object> data) {
        succeed("Switch", data);
    }

    public void Share(Map<String, Object> data) {
        succeed("Share", data);
    }

    public void Action(Map<String, Object> data) {
        succeed("Action", data);
    }

    public void Pay(Map<String, Object> data) {
        Log.d(TAG, "Pay");
        final int callbackId = Integer.valueOf((String) data.get("callbackId"));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.Call3rdError(callbackId, CHANNEL, "未支付");
            }
        });
    }

    public void SDKGetUserInfo(Map<String, Object> data) {
        Log.d(TAG, "SDKGetUserInfo " + new JSONObject(data));
    }

    public void OnBackPressed() {
        Log.d(TAG, "OnBackPressed");
        mActivity.setWebViewJs("leleBridge.onBackAction()");
    }

    public void OnKeyDown() {
        Log.d(TAG, "OnKeyDown");
    }

    private void succeed(String call, Map<String, Object> data) {
        Log.d(TAG, call);
        final int callbackId = Integer.valueOf((String) data.get("callbackId"));
        final JSONObject msg = new JSONObject(data);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.Call3rdSuccess(callbackId, CHANNEL, msg);
            }
        });
    }
}

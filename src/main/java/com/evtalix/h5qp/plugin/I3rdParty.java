/*
 * Declares the calls a channel plugin wrapper accepts. These are activity lifecycle forwarding,
 * user operations taking a request map, intent and activity-result hooks, and Set3rdParty, which
 * hands over the wrapper and activity. C3rdParty implements it by reflectively forwarding each
 * call to the loaded plugin's matching public method.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.MainActivity;

import java.util.Map;

public interface I3rdParty {

    public void Init();
    public void OnCreate(Bundle savedInstanceState);
    public void OnStart();
    public void OnRestart();
    public void OnPause();
    public void OnResume();
    public void OnStop();
    public void OnDestroy();
    public void Action(Map<String, Object> data);
    public void Login(Map<String, Object> data);
    public void Logout(Map<String, Object> data);
    public void Switch(Map<String, Object> data);
    public void Pay(Map<String, Object> data);
    public void Share(Map<String, Object> data);
    public void onNewIntent(Activity activity, Intent intent);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void Set3rdParty(C3rdParty _3rdParty, MainActivity activity);
    public void SendUserInfo(Map<String, Object> data);
    public void OnBackPressed();
    public void OnKeyDown();
}

/*
 * Opens an H5 game in a separate activity when the native side sends "OpenH5Game". onJniEvent
 * passes the event's argument map to OpenH5Game. That method serializes the whole map to JSON as
 * login info and takes its "url" entry as the game address. It then pauses audio through the CApp
 * module and starts the activity for a result.
 */
package com.fendezo.app.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.evtalix.h5qp.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * H5游戏接入
 */
public class H5Game implements IGTModule {
	
	public H5Game(){
		GTApp.getInstance().RegModule("H5Game", this);
	}

	@Override
	public void onJniEvent(Long sessionid, String evename,
			Map<String, Object> agv) {
		if(evename.equals("OpenH5Game")){//打开h5游戏
			OpenH5Game(agv);
		
		}
	}

	@Override
	public void onJavaEvent(String evename, Bundle agv) {
	}

	@Override
	public void onAppResume() {
	}

	@Override
	public void onAppPause() {
	}

	@Override
	public void onAppDestroy() {
	}

	
	
	
	public void OpenH5Game(Map<String, Object> agv){
		JSONObject loginInfoJson = new JSONObject(agv);
		String loginInfo = loginInfoJson.toString();
		String gameUrl = (String) agv.get("url");
		// toString never yields null here, so only a missing or null "url" skips the launch; a
		// non-string "url" already fails at the cast above.
		if (loginInfo != null && gameUrl != null) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			GTApp.Event2Module("CApp",
					"PauseAudio", map);
			Intent intent = new Intent();
			intent.putExtra("loginInfo", loginInfo);
			intent.putExtra("gameUrl", gameUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(GTApp.getInstance().getMainActivity(), MainActivity.class);
			GTApp.getInstance().getMainActivity().startActivityForResult(intent, MainActivity.WarTigerReq);
		}
		
	}
}

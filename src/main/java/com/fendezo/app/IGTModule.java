/*
 * Callbacks GTApp makes on registered modules: lifecycle fan-out plus events routed by module
 * name.
 */
package com.fendezo.app;

import android.os.Bundle;

import java.util.Map;

public interface IGTModule {
	public void onAppResume();
	public void onAppPause();
	public void onAppDestroy();
	public void onJavaEvent(String evename,Bundle agv);
	public void onJniEvent(Long sessionid,String evename,Map<String,Object> agv);
	
}

/*
 * Lets the host app add platform entries to the map ReadDefCfg encodes.
 */
package com.fendezo.app;

import java.util.HashMap;

public interface IGTAppCfg {
	
	//获取平台数据
	public void getPlatFormData(HashMap<String, Object> datamap);
	
}

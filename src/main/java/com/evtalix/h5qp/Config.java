/*
 * Holds the config JSON text, a map from game name to a flag, read once from
 * FilePath/release/config.cnf when the singleton is first created. SetConfig replaces the text in
 * memory and on disk together, and getGames lists the top-level keys.
 */
package com.evtalix.h5qp;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Config {
	private static Config _instance;
	private String config;
	/**
	 * Evaluated at construction, so MainActivity.Instance() must already be set when
	 * Config.Instance() is first called.
	 */
	private String cnfPath = MainActivity.Instance().FilePath+"/release/"+"config.cnf";
	
	public static Config Instance(){
		if(_instance == null)
			_instance = new Config();
		return _instance;
	}
	
	public Config() {
		this.config = ComFunc.readFileData(cnfPath);
	}
	
	public String GetConfig(){
		return config;
	}
	
	public void SetConfig(String config){
		this.config = config;
		ComFunc.writeFileData(cnfPath, config);
	}
	
	/**
	 * 获取所有的游戏名
	 * @return 游戏名列表
	 */
	public List<String> getGames(){
		List<String> games = new ArrayList<String>();
		try {
			JSONObject js = new JSONObject(config);
			Iterator<String> it = js.keys();
			while(it.hasNext()){
				String gameName = it.next();
				games.add(gameName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the config text does not parse, the list comes back empty.
		return games;
	}
}

/*
 * Handles one game chosen by name. run calls DownloadGameFiles, which checks that game's files in
 * the local list and reports the needed ones through NEED_UPDATE_FILE messages. CheckGame is
 * called separately and adds the game to the config with flag 0 when it is not there yet.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownloadGame extends Thread{
	
	private MainActivity mActivity;
	private String checkHead;
	private String gameName;
	public DownloadGame(MainActivity ma,String gameName){
		this.mActivity = ma;
		checkHead = "assets/games/";
		this.gameName = gameName;
	}
	
	/**
	 * Scans the local list for files under this game's folder. It posts NEED_UPDATE_FILE for
	 * each file needing download, then always posts CHECK_FILES_FINISH with way=download, even when
	 * none are needed.
	 */
	public void DownloadGameFiles(){
		String gamePath = checkHead+gameName;
		List<String> path = new ArrayList<String>();
		List<String> key = new ArrayList<String>();
		List<Integer> size = new ArrayList<Integer>();
		TDF t = new TDF();
		// path, key and size are filled in step, so one index names one record. If the list fails
		// to load, all three stay empty and only the finish message is sent.
		if (t.LoadFile(mActivity.listPath)) {
			for (int i=0;i<t.GetRecordCount();i++) {
				path.add(t.GetStr(i, "path"));
				key.add(t.GetStr(i, "key"));
				size.add(t.GetInt(i, "size"));
			}
		}
		int fileNum = 0;
		for(int i=0;i<path.size();i++){
			// Matching is by substring, so a game name that begins another folder's name also
			// matches that folder's files.
			if(path.get(i).contains(gamePath)){
				String sPath = path.get(i);
				String tdfMD5 = key.get(i);
				String tdfSize = String.valueOf(size.get(i));
				boolean needDownload = SysTools.checkDownloadFile(sPath, tdfMD5, tdfSize);
				if (needDownload) {
					ArrayList<String> list = new ArrayList<String>();
					// Uses the same path, size, key order as CheckThread's payload.
					list.add(sPath);
					list.add(tdfSize);
					list.add(tdfMD5);
					Message msg = new Message();
					msg.what = MainActivity.NEED_UPDATE_FILE;
					Bundle b = new Bundle();
					b.putStringArrayList("downInfo", list);
					msg.setData(b);
					mActivity.handler.sendMessage(msg);
					fileNum++;
				}
			}
		}
		Log.d(MainActivity.TAG, "下载文件"+fileNum);
		Message msg = new Message();
		msg.what = MainActivity.CHECK_FILES_FINISH;
		Bundle b = new Bundle();
		b.putString("way", "download");
		b.putString("game", gameName);
		msg.setData(b);
		mActivity.handler.sendMessage(msg);
	}
	
	/**
	 * 此游戏不在config中时，以0写入config
	 */
	
	public void CheckGame(){
		List<String> games = Config.Instance().getGames();
		if(!games.contains(gameName)){//不在config中就写入，在config中就跳过
			String config = Config.Instance().GetConfig();
			try {
				JSONObject js = new JSONObject(config);
				// Flag 0 lists the game without putting it in CheckThread's update scope, which
				// takes only games flagged 1.
				js.put(gameName, 0);
				String info = js.toString();
				Config.Instance().SetConfig(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void run(){
		DownloadGameFiles();
	}

}

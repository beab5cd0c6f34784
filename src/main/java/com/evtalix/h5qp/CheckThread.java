/*
 * Works out which game resource files must be fetched again and reports each one to MainActivity's
 * handler. GetFilelist and GetConnectionFile only queue downloads on the activity's queue and
 * start it. run, when NeedCopyUpdate is set, calls CheckFiles. CheckFiles compares the downloaded
 * file list with the local list, or with the files on disk when there is no local list. The
 * folders in scope come from updateGame, a field seeded in the constructor and extended from the
 * config on each CheckFiles call.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Compares the local file list against the downloaded one. For each changed file it posts
 * NEED_UPDATE_FILE, then sends a summary with CHECK_FILES_FINISH or UPDATE_FINISH.
 */
public class CheckThread extends Thread{
	
	private final String TAG = "CheckThread";
	private MainActivity mActivity;
	private Context context;
	private String checkHead;
	
	public CheckThread(MainActivity ma,Context context){
		this.mActivity = ma;
		this.context = context;
		checkHead = "assets/games/";
		// The field initializer for updateGame runs before this body, so the list already exists
		// here. Files under assets/major/ are always in scope.
		updateGame.add("assets/major/");
	}
	
	List<String> updateGame = new ArrayList<String>();//需要更新的游戏列表
	
	public void GetFilelist(){
		// Both files land in DownloadPath, where CheckVersion and CheckFiles read them. These list
		// files are queued with an empty key and size 0.
		mActivity.dq.AddTask(mActivity.GameUrl+"filelist.tdf.ver", "", mActivity.DownloadPath+"filelist.tdf.ver", "", 0);
		mActivity.dq.AddTask(mActivity.GameUrl+"filelist.tdf", "", mActivity.DownloadPath+"filelist.tdf", "", 0);
		mActivity.dq.Start();
	}
	
	public void GetConnectionFile(){
		mActivity.dq.AddTask(mActivity.GameUrl+"connection.js", "", mActivity.DownloadPath+"connection.js", "", 0);
		mActivity.dq.Start();
	}

	private void CheckVersion() {
		String localVer = ComFunc.readFileData(mActivity.verPath);
		String netVer = ComFunc.readFileData(mActivity.DownloadPath + "filelist.tdf.ver");
		// A missing local version, or one that differs from the downloaded one, leads to a full
		// file check; equal versions finish at once.
		if (localVer == null || (localVer != null && !localVer.equals(netVer))) {
			CheckFiles();
		} else {
			Message msg = new Message();
			msg.what = MainActivity.UPDATE_FINISH;
			mActivity.handler.sendMessage(msg);
		}		
	}
	
	private void CheckFiles(){
		List<String> path = new ArrayList<String>();
		List<String> netPath = new ArrayList<String>();
		Map<String,String> loPathKey = new HashMap<String, String>();
		Map<String, String> netPathKey = new HashMap<String, String>();
		Map<String, Integer> netPathSize = new HashMap<String,Integer>();
		File localList = new File(mActivity.listPath);
		TDF lot = new TDF();
		if (localList.exists()) {
			if (lot.LoadFile(mActivity.listPath)) {
				// Indexes in path match record indexes in lot, which the later lot.GetStr(j,
				// "key") lookup relies on.
				for (int i=0;i<lot.GetRecordCount();i++) {
					path.add(lot.GetStr(i, "path"));
				}
			}
		}
		TDF nett = new TDF();
		if (nett.LoadFile(mActivity.DownloadPath+"filelist.tdf")) {
			for (int i=0;i<nett.GetRecordCount();i++) {
				netPath.add(nett.GetStr(i, "path"));
			}
		}
		String config = Config.Instance().GetConfig();
		try {
			JSONObject js = new JSONObject(config);
			Iterator<String> it = js.keys();
			while(it.hasNext()){
				String gameName = it.next();
				// Each config entry maps a game name to a flag, and only 1 puts
				// assets/games/<name> in scope. If the config does not parse, only assets/major/
				// and root-level files are checked.
				int bLoad = js.getInt(gameName);
				if(bLoad == 1)
					updateGame.add(checkHead+gameName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(int i=0;i<updateGame.size();i++){
			for(int j=0;j<path.size();j++){
				// A path is kept if it contains any scoped folder as a substring or has no slash
				// at all, e.g. assets/games/poker/a.js when poker is flagged 1, or a root file
				// such as index.html. Repeated scope entries do no harm, because the maps keep one
				// key per path.
				if(path.get(j).contains(updateGame.get(i))||!path.get(j).contains("/")){
					loPathKey.put(path.get(j), lot.GetStr(j, "key"));
				}
			}
			for(int k=0;k<netPath.size();k++){
				if(netPath.get(k).contains(updateGame.get(i))||!netPath.get(k).contains("/")){
					netPathKey.put(netPath.get(k), nett.GetStr(k, "key"));
					netPathSize.put(netPath.get(k), nett.GetInt(k, "size"));
				}
			}
		}
		int fileNum = 0;
		for(String sPath:netPathKey.keySet()){
			ArrayList<String> list = new ArrayList<String>();
			boolean needUpdate = false;
			String tdfMD5 = netPathKey.get(sPath);
			String tdfSize = String.valueOf(netPathSize.get(sPath));
			// With a local list, files are judged by key alone, and a path missing from that list
			// is always checked. Without a local list, the file under GamePath is hashed and sized
			// instead.
			if (localList.exists()) {
				if (loPathKey.containsKey(sPath)) {
					String loKey = loPathKey.get(sPath);
					String netKey = netPathKey.get(sPath);
					if (!loKey.equals(netKey)) {
						needUpdate = SysTools.checkDownloadFile(sPath, tdfMD5, tdfSize);
						// fileNum counts every mismatch, even when checkDownloadFile reports no
						// download is needed. It decides whether to send the CHECK_FILES_FINISH update
						// message.
						fileNum++;
					}
				}else {
					needUpdate = SysTools.checkDownloadFile(sPath, tdfMD5, tdfSize);
					fileNum++;
				}	
			}else {
				File file = new File(mActivity.GamePath+sPath);
				if (file.exists()) {
					String fileMD5 = SysTools.getFileMD5(file);
					String fileSize = String.valueOf(SysTools.getFileSize(file));
					if (!fileMD5.equals(tdfMD5)||!fileSize.equals(tdfSize)) {
						needUpdate = SysTools.checkDownloadFile(sPath, tdfMD5, tdfSize);
						fileNum++;
					}
				}else {
					needUpdate = SysTools.checkDownloadFile(sPath, tdfMD5, tdfSize);
					fileNum++;
				}
			}
			// The payload order path, size, key matches the order DownloadHelper.StartDownload
			// reads by index.
			if (needUpdate) {
				list.add(sPath);
				list.add(netPathSize.get(sPath).toString());
				list.add(netPathKey.get(sPath));
				Message msg = new Message();
				msg.what = MainActivity.NEED_UPDATE_FILE;
				Bundle b = new Bundle();
				b.putStringArrayList("downInfo", list);
				msg.setData(b);
				mActivity.handler.sendMessage(msg);
			}
		}
		Log.d(MainActivity.TAG, "更新文件"+fileNum);
		// A count above zero sends CHECK_FILES_FINISH with way=update; otherwise UPDATE_FINISH
		// reports that there is nothing to do.
		if (fileNum > 0) {
			Message msg = new Message();
			msg.what = MainActivity.CHECK_FILES_FINISH;
			Bundle b = new Bundle();
			b.putString("way", "update");
			msg.setData(b);
			mActivity.handler.sendMessage(msg);
		}else {
			Message msg = new Message();
			msg.what = MainActivity.UPDATE_FINISH;
			mActivity.handler.sendMessage(msg);
		}
	}
	
	public void run(){
		// Without NeedCopyUpdate no check is made, and PROGRESS_LOAD is sent instead.
		if(mActivity.NeedCopyUpdate){
			CheckFiles();
		}else{
			Message msg = new Message();
			msg.what = MainActivity.PROGRESS_LOAD;
			mActivity.handler.sendMessage(msg);
		}
	}
	
	private void print(String inf){
		Log.d(TAG, inf);
	}
}

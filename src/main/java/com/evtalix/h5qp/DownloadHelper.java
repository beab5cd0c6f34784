/*
 * Collects file entries as lists of path, size and key. StartDownload turns each entry into a
 * queue task that fetches GameUrl plus path into FilePath/Cache/release/ plus path.
 */
package com.evtalix.h5qp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadHelper extends Thread{
	
	/**
	 * Created eagerly when the class loads, and the constructor calls MainActivity.Instance(), so
	 * the activity must be set before this class is first used.
	 */
	private static DownloadHelper _instance = new DownloadHelper();
	private ArrayList<ArrayList> downInfo;
	private String downloadPath;
	
	public static DownloadHelper Instance(){
		return _instance;
	}
	
	public DownloadHelper() {
		downInfo = new ArrayList<ArrayList>();
		downloadPath = MainActivity.Instance().FilePath+"/Cache/release/";
	}
	
	public void AddDown(ArrayList al){
		downInfo.add(al);
	}
	
	public void StartDownload(){
		for(int i=0;i<downInfo.size();i++){
			ArrayList<String> info = downInfo.get(i);
			if (!isInsideDownloadPath(info.get(0))) {
				continue;
			}
			String dPath = MainActivity.Instance().GameUrl+info.get(0);
			String sPath = downloadPath+info.get(0);
			int size = Integer.parseInt(info.get(1));
			String key = info.get(2);
			MainActivity.Instance().dq.AddTask(dPath, "", sPath, key, size);
		}
		// Clearing after queuing keeps a later StartDownload from queuing the same entries again.
		downInfo.clear();
		MainActivity.Instance().dq.Start();
	}
	
	private boolean isInsideDownloadPath(String relPath) {
		try {
			String base = new File(downloadPath).getCanonicalPath();
			String target = new File(downloadPath + relPath).getCanonicalPath();
			// Entries whose resolved path is not strictly below the base are skipped, e.g. ../x
			// resolves to Cache/x, and an empty path resolves to the base itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}

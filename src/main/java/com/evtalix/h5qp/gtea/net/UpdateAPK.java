/*
 * Drives a forced app update: the constructor shows a non-cancellable prompt whose button starts a
 * DownLoadThread writing the package to dlpath/filename, and the inner handler turns thread
 * messages into progress-dialog updates, an install intent or a failure dialog. Cancelling the
 * progress dialog, or pressing the failure dialog's button, exits through MainActivity.
 */
package com.evtalix.h5qp.gtea.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.MainActivity;
import com.evtalix.h5qp.gtea.utils.Trace;

import java.io.File;

public class UpdateAPK {
	private Activity m_Activity;
	private String m_sURL;
	private String m_sDownLoadPath;
	private String m_sFileName;
	private ProgressDialog m_ProgressDialog;
	
	public UpdateAPK(Activity activity, String url, String dlpath, String filename) {
		m_Activity = activity;
		m_sURL = url;
		m_sDownLoadPath = dlpath;
		m_sFileName = filename;
				
		new AlertDialog.Builder(activity).setCancelable(false).setTitle("更新提示")
		.setItems(new String[]{"发现新版本，请下载安装后进入游戏"}, null)
		.setNegativeButton("下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				StartDownLoad();
			}
		}).show();
	}
	
	protected void StartDownLoad() 
	{
		m_ProgressDialog = new ProgressDialog(m_Activity);
		m_ProgressDialog.setTitle("更新中");
		m_ProgressDialog.setMessage("正在努力下载新安装包...");
		m_ProgressDialog.setIndeterminate(false);
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.setCancelable(true);
		// Progress and max are set in kilobytes, matching this format.
		m_ProgressDialog.setProgressNumberFormat("%1d K/%2d K");
		m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MainActivity.Instance().ExitApp();
			}
		});
		m_ProgressDialog.show();
		
		String locfile = m_sDownLoadPath + "/" + m_sFileName;
		// A null version turns off both the ver query parameter and the MD5 check.
		DownLoadThread t = new DownLoadThread(downHandle, m_sURL, m_sFileName, locfile, null, false);
		t.start();
	}
	
	DownLoadHandler downHandle = new DownLoadHandler() {
		public void handleMessage(Message msg) { //重写handleMessage  
			Bundle b;
			
			switch (msg.what) {
			case DownLoadHandler.TRACE:
			{
				b = msg.getData();
				Trace.info(b.getString("msg"));
			}
				break;
			case DownLoadHandler.DOWN_PROGRESS:
			{
				b = msg.getData();
				int oksize = b.getInt("oksize");
				int contentLength = b.getInt("contentLength");
				// Both values are integer-divided by 1024; e.g. 5,000,000 of 10,000,000 bytes
				// shows 4882 K of 9765 K, and an unknown length of -1 gives a max of 0.
				m_ProgressDialog.setMax(contentLength/1024);
				m_ProgressDialog.setProgress(oksize/1024);
			}
				break;
			case DownLoadHandler.DOWN_COMPLETED:
			{
		    	// Same path the download thread wrote to, opened with the package-archive MIME
		    	// type so the system installer handles it.
		    	File apkfile = new File(m_sDownLoadPath, m_sFileName);
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.setAction(Intent. ACTION_VIEW ); 
		    	intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		    	m_Activity.startActivity(intent);
			}
				break;
			case DownLoadHandler.DOWN_FAILED:
			{
				// There is no retry here; the dialog's only button exits the app.
				new AlertDialog.Builder(m_Activity).setCancelable(false).setTitle("提示")
				.setItems(new String[]{"更新失败，请检查网络设置"}, null)
				.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.Instance().ExitApp();
					}
				}).show();
			}				
				break;
			default:
				break;
			}
	    }
	};	
}

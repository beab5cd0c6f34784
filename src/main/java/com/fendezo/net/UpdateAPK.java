/*
 * Offers a mandatory app update in three steps. The constructor shows a non-cancelable prompt
 * whose only button calls StartDownLoad. StartDownLoad shows a horizontal progress dialog and
 * starts a DownLoadThread that reports back through downHandle. The handler then moves the
 * progress bar, opens the package installer when the download completes, or offers to exit the app
 * if it fails. StartDownLoad sets the progress dialog field and the handler reads it, so handler
 * messages are expected only after the download has started.
 */
package com.fendezo.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.fendezo.app.GTApp;
import com.fendezo.utils.Trace;

import java.io.File;

public class UpdateAPK {
	// 下载文件
	private String m_sURL;  
    private String m_sDownLoadPath;  
    private String m_sFileName;  

    private Activity m_Activity;
    private ProgressDialog m_ProgressDialog;
    
	/**
	 * Stores the target and shows the prompt at once, so it must run on the UI thread with a live
	 * activity. The prompt has only the download button and cannot be dismissed any other way.
	 */
	public UpdateAPK(Activity activity,String url,String dlpath,String filename)
	{
		m_Activity = activity;
		m_sURL = url;
		m_sDownLoadPath = dlpath;
		m_sFileName = filename;
		
		// 提示框让用户选择是否更新
		new AlertDialog.Builder(activity).setCancelable(false).setTitle("更新提示").setItems(new String[] { "发现新版本，请下载安装后进入游戏" }, null).setNegativeButton("下载",  
	        new DialogInterface.OnClickListener() {
	            
				public void onClick(DialogInterface dialog, int which) {
					// 启动下载新版程序
	    	    	dialog.dismiss();
	    	    	StartDownLoad();
	            }  
	    }).show();
	}
	
	protected void StartDownLoad() {
		// 启动提示框
		m_ProgressDialog = new ProgressDialog(m_Activity);
		m_ProgressDialog.setCancelable(false);
		m_ProgressDialog.setTitle("更新中");
		m_ProgressDialog.setMessage("正在努力下载新安装包...");    
		m_ProgressDialog.setIndeterminate(false);   
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// This later call overrides the earlier setCancelable(false), so the back key cancels the
		// dialog and reaches the exit prompt below. Nothing in this listener stops the download
		// thread.
		m_ProgressDialog.setCancelable(true);
		// Both numbers are kilobytes, taken from the max and progress values the handler sets.
		m_ProgressDialog.setProgressNumberFormat("%1d K/%2d K");
		m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{
				// 提示是否退出游戏
				new AlertDialog.Builder(m_Activity).setCancelable(false).setTitle("更新提示").setItems(new String[] { "是否退出游戏？" }, null).setNegativeButton("退出",  
					new DialogInterface.OnClickListener() {
						    
						public void onClick(DialogInterface dialog, int which) {
					    	// 退出APP
					    	GTApp.getInstance().ExitApp();
				            }  
				    }).show();
			}
		});
        m_ProgressDialog.show();

		// 启动下载过程
		String locfile = m_sDownLoadPath + "/" + m_sFileName;
		// The thread gets both the bare file name and this full local path; the completion case
		// rebuilds the same path through File(dir, name).
		new DownLoadThread(this.downHandle, m_sURL, m_sFileName, locfile, null, false).start();
	}

	DownLoadHandler downHandle = new DownLoadHandler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            // 下载情况
            case TRACE:  
            {  
                Bundle data = msg.getData();  
                String msgs = data.getString("msg");  
                Trace.info(msgs);
                break;  
            }
            // 下载进度
            case DOWN_PROGRESS:  
            {  
                Bundle data = msg.getData();  
                int oksize = data.getInt("oksize");  
                int contentLength = data.getInt("contentLength");  
                // Sizes arrive in bytes and are shown in whole kilobytes by integer division:
                // oksize 512000 of contentLength 1048576 gives progress 500 of max 1024.
                m_ProgressDialog.setMax(contentLength / 1024);  
                m_ProgressDialog.setProgress(oksize / 1024);  
                break;  
            }
            // 下载完成
            case DOWN_COMPLETED:  
            {  
                // 使用本地的包安装
                File apkfile = new File(m_sDownLoadPath,m_sFileName);
                
                // Hands the downloaded package to the system installer as a file URI. NEW_TASK
                // lets the installer open in its own task.
                Intent intent = new Intent("android.intent.action.VIEW");  
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.setAction("android.intent.action.VIEW");  
                intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");  
                m_Activity.startActivity(intent);
                break;  
            }
            // 下载错误
            case DOWN_FAILED:  
            {  
                // A failed download leaves the user only the option to quit the app.
                new AlertDialog.Builder(m_Activity).setCancelable(false).setTitle("提示").setItems(new String[] { "更新失败，请检查网络设置" }, null).setNegativeButton("退出游戏",  
                        new DialogInterface.OnClickListener() {
                            
                    public void onClick(DialogInterface dialog, int which) {
	                    // 退出APP
	                    GTApp.getInstance().ExitApp();
                    }  
                }).show();
                break;  
            }
            }  
        }  
    };  
}

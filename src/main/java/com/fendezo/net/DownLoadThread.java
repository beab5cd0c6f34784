/*
 * Downloads one file on its own thread and reports back to the given handler. Trace and progress
 * messages go out as bytes arrive, then one final DOWN_COMPLETED or DOWN_FAILED. A non-empty
 * version string is added to the URL as a ver query. It is also compared, ignoring case, with the
 * file's MD5, and a mismatched file is deleted.
 */
package com.fendezo.net;

import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.android.network.DownloadProgressListener;
import com.fendezo.utils.ComFunc;

import java.io.File;

public class DownLoadThread extends Thread implements DownloadProgressListener
{
	private DownLoadHandler m_Handle;
	private String m_sUrl;
	private String m_sName;
	private String m_sLocFile;
	private Boolean m_bChkVer;
	private String m_sVer;

	public DownLoadThread(DownLoadHandler handle, String url, String name, String loc, String ver, Boolean chkVer)
	{
		m_Handle = handle;
		m_sUrl = url;
		m_sName = name;
		m_sLocFile = loc;
		m_bChkVer = chkVer;
		// Without an expected value there is nothing to compare, so the MD5 check is switched off.
		if (ver == null || ver.length() == 0)
			m_bChkVer = false;

		m_sVer = ver;
	}

	@Override
	public void onDownloadSize(int size, int contentLength)
	{
		Bundle data = new Bundle();
		data.putString("url", m_sUrl);
		data.putString("name", m_sName);
		data.putString("loc", m_sLocFile);
		data.putInt("oksize", size);
		data.putInt("contentLength", contentLength);
		Message msg = new Message();
		msg.what = DownLoadHandler.DOWN_PROGRESS;
		msg.setData(data);
		// Runs on the download thread; the Handler delivers the message on its own looper thread.
		m_Handle.sendMessage(msg);
	}

	public void trace(String msgstr)
	{
		Bundle data = new Bundle();
		data.putString("msg", msgstr);
		Message msg = new Message();
		msg.setData(data);
		msg.what = DownLoadHandler.TRACE;
		m_Handle.sendMessage(msg);
	}

	public void run()
	{
		Bundle data = new Bundle();
		data.putString("url", m_sUrl);
		data.putString("name", m_sName);
		data.putString("loc", m_sLocFile);

		HTTP http = new HTTP();
		Message msg = new Message();
		msg.setData(data);
		String downurl = m_sUrl; 
		if (m_sVer != null && m_sVer.length()>0)
			downurl = downurl   + "?ver=" + m_sVer; 
		
		trace("开始下载" + downurl + "--->" + m_sLocFile);
		boolean ret = http.downloadFile(downurl, m_sLocFile, this);
		if (!ret)
		{
			trace("下载" + downurl + "失败");
			msg.what = DownLoadHandler.DOWN_FAILED;
		}
		else
		{
			trace("下载" + downurl + "完毕，开始校验");
			File fileout = new File(m_sLocFile);
			// A true result does not by itself prove the file was written, so its presence is
			// checked before verifying.
			if (!fileout.exists())
			{
				trace("下载" + downurl + "失败，写入文件错误");
				msg.what = DownLoadHandler.DOWN_FAILED;
			}
			else
			{
				if (m_bChkVer)
				{
					String md5 = ComFunc.getFileMD5(fileout);
					if (!md5.equalsIgnoreCase(m_sVer))
					{
						trace("校验" + m_sLocFile + "失败,down:" + md5 + ",need:" + m_sVer);
						msg.what = DownLoadHandler.DOWN_FAILED;
						fileout.delete();//删掉校验失败的文件
					}
					else
					{
						msg.what = DownLoadHandler.DOWN_COMPLETED;
					}
				}
				else
				{
					trace("跳过校验" + downurl);
					msg.what = DownLoadHandler.DOWN_COMPLETED;
				}
			}
		}
		// Sent exactly once per run, after the outcome is decided.
		m_Handle.sendMessage(msg);
	}
}

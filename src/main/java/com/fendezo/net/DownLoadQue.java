/*
 * Runs queued downloads one after another on the handler's thread. Start totals the sizes and
 * launches the first task. Each DOWN_COMPLETED reports the file, adds its size to the finished
 * total and starts the next, until DownCompleted. Progress messages become overall byte and task
 * counts. A DOWN_FAILED message only reports the name, and no further task starts. Subclasses
 * override the four empty hooks.
 */
package com.fendezo.net;

import android.os.Bundle;
import android.os.Message;

import com.fendezo.utils.Trace;

import java.util.Vector;

public class DownLoadQue extends DownLoadHandler
{
	protected Vector<DownLoadTask> m_szTask = new Vector<DownLoadTask>();
	protected int m_nCurTaskIdx = 0;
	protected int m_nTotalOkSize;
	protected int m_nTotalSize = 0;
	protected int m_nOKTaskNum = 0;
	protected DownLoadTask m_CurTask = null;

	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case TRACE:
			{
				Bundle b = msg.getData();
				Trace.info(b.getString("msg"));
			}
			break;
			case DOWN_PROGRESS:
			{
				Bundle b = msg.getData();
				int oksize = b.getInt("oksize");
				// Whole-queue progress: with 400 bytes from finished files and 150 of the current
				// one, this reports 550 of m_nTotalSize.
				OnDownFileSize(m_nTotalOkSize + oksize, m_nTotalSize, m_nOKTaskNum, m_szTask.size());
			}
			break;
			case DOWN_COMPLETED://下载完成
			{
				DownOK(m_CurTask.name, m_CurTask.locfile);
				m_nTotalOkSize += m_CurTask.size;
				m_nOKTaskNum++;
				m_CurTask = null;
				// The index advances before the check, so the last completion falls through to
				// DownCompleted.
				m_nCurTaskIdx++;
				if (m_nCurTaskIdx < m_szTask.size())
				{
					RunTask();
				}
				else
				{
					DownCompleted();
				}
			}
			break;
			case DOWN_FAILED://下载失败
			{
				DownFailed(m_CurTask.name);
			}
			break;
		}
	}

	public void AddTask(String url, String name, String loc, String ver, int size)
	{
		DownLoadTask t = new DownLoadTask();
		t.url = url;
		t.name = name;
		t.locfile = loc;
		t.ver = ver;
		t.size = size;
		m_szTask.add(t);
	}

	public void Start()
	{
		m_nCurTaskIdx = 0;
		m_nTotalSize = 0;
		m_nTotalOkSize = 0;
		m_nOKTaskNum = 0;
		m_CurTask = null;
		// An empty queue reports completion at once, without starting a thread.
		if (m_szTask.size() == 0)
		{
			DownCompleted();
		}
		else
		{
			for (int i = 0; i < m_szTask.size(); i++)
			{
				m_nTotalSize += m_szTask.get(i).size;
			}
			RunTask();
		}
	}

	protected void RunTask()
	{
		m_CurTask = m_szTask.get(m_nCurTaskIdx);
		// Passing true asks for the MD5 check; the thread turns it off when ver is empty.
		DownLoadThread t = new DownLoadThread(this, m_CurTask.url, m_CurTask.name, m_CurTask.locfile, m_CurTask.ver, true);
		t.start();
	}

	protected void OnDownFileSize(int oksize, int allsize, int oktasknum, int alltasknum)
	{

	}

	protected void DownFailed(String name)
	{

	}

	protected void DownOK(String name, String loc)
	{

	}

	protected void DownCompleted()
	{

	}

}

/*
 * Runs a list of downloads one after another on this Handler's thread: AddTask fills the list,
 * Start sums the declared sizes and launches the first DownLoadThread, and each DOWN_COMPLETED
 * message advances the index and launches the next. Progress, completion and failure are forwarded
 * to MainActivity's handler, with progress sent as counts of finished and total tasks. A cancel
 * message only stops further tasks from being launched.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.MainActivity;
import com.evtalix.h5qp.gtea.utils.Trace;

import java.util.Vector;

public class DownLoadQue extends DownLoadHandler {
	protected Vector<DownLoadTask> m_szTask = new Vector<DownLoadTask>();
	protected int m_nCurTaskIdx = 0;
	protected int m_nTotalSize = 0;
	protected int m_nTotalOkSize;
	protected int m_nOKTaskNum = 0;
	protected DownLoadTask m_CurTask = null;
	protected boolean m_bCancel = false;
	
	public DownLoadQue() {
		Log.d("young", "m_bCancel is false");
	}
	
	@Override 
    public void handleMessage(Message msg) { //重写handleMessage  
		Bundle b;
		
		switch (msg.what) {
		case TRACE:
			b = msg.getData();
			Trace.info(b.getString("msg"));
			break;
		case DOWN_PROGRESS:
			int oksize = msg.getData().getInt("oksize");
			// oksize counts bytes of the current file only, so the declared sizes of finished
			// tasks are added; e.g. tasks of 100 and 50 with 20 bytes into the second give 120 of
			// 150.
			OnDownFileSize(m_nTotalOkSize + oksize, m_nTotalSize, m_nOKTaskNum, m_szTask.size());	
			break;
		case DOWN_COMPLETED:
			DownOK(m_CurTask.name, m_CurTask.locfile);
			m_nTotalOkSize += m_CurTask.size;
			++m_nOKTaskNum;
			
			m_CurTask = null;
			// The index is advanced before the check, so the last completion reaches
			// DownCompleted; with 2 tasks the index goes to 2, which is not below 2.
			++m_nCurTaskIdx;
			if(m_nCurTaskIdx < m_szTask.size()) {
				RunTask();
			} else {
				m_szTask.clear();
				DownCompleted();
			}
			break;
		case DOWN_FAILED:
			// The list is emptied, so a later Start without new AddTask calls reports completion
			// at once.
			m_szTask.clear();
			b = msg.getData();
			DownFailed(m_CurTask.name, b.getInt("respCode"));
			break;
		case DOWN_CANCEL:
			// Only sets the flag: the running thread keeps going, but RunTask will not launch the
			// next task.
			m_bCancel = true;
			break;
		default:
			break;
		}
    }
	
	public void AddTask(String url, String name, String loc, String ver, int size) {
		DownLoadTask task = new DownLoadTask();
		task.url = url;
		task.name = name;
		task.locfile = loc;
		task.ver = ver;
		task.size = size;
		m_szTask.add(task);
	}
	
	public void Start() {
		m_nCurTaskIdx = 0;
		m_nTotalSize = 0;
		m_nTotalOkSize = 0;
		m_nOKTaskNum = 0;
		m_CurTask = null;
		// With no tasks, completion is reported straight away.
		if(m_szTask.size() == 0) {
			DownCompleted();
		} else {
			for(int n=0; n<m_szTask.size(); ++n) {
				m_nTotalSize += m_szTask.get(n).size;
			}
			RunTask();
		}
	}
	
	protected void RunTask() {
		if(!m_bCancel) {
			m_CurTask = m_szTask.get(m_nCurTaskIdx);
			DownLoadThread t = new DownLoadThread(this, m_CurTask.url, m_CurTask.name,
								m_CurTask.locfile, m_CurTask.ver, true);
			t.start();		
		}
	}
	
	protected void OnDownFileSize(int oksize, int allsize, int oktasknum, int alltasknum) {
		Message msg = new Message();
		msg.what = MainActivity.SET_PROGRESS;
		Bundle b = new Bundle();
		b.putInt("ok", oktasknum);
		b.putInt("all", alltasknum);
		msg.setData(b);
		
		MainActivity.Instance().handler.sendMessage(msg);
	}
	
	protected void DownOK(String name, String loc) {
	}
	
	protected void DownCompleted() {
		Message msg = new Message();
		msg.what = MainActivity.DOWNLOAD_COMPLETED;
		MainActivity.Instance().handler.sendMessage(msg);	
		
		// Resetting the flag lets the queue run again after a cancel.
		m_bCancel = false;
	}
	
	protected void DownFailed(String name, int respCode) {
		Message msg = new Message();
		msg.what = MainActivity.DOWNLOAD_FAILED;
		Bundle b = new Bundle();
		b.putInt("respCode", respCode);
		msg.setData(b);
		MainActivity.Instance().handler.sendMessage(msg);	
		
		m_bCancel = false;
	}	
}

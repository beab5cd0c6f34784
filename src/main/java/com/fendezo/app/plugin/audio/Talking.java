/*
 * A module registered under "Talking" that turns native events into recording and playback of talk
 * clips. As a Handler, it receives the worker threads' messages and forwards their results to the
 * "MainApp" module. At most one Recorder exists at a time. Players are kept per sndID in
 * m_szPlayer and removed when their EVE_PLAY_END arrives. Init sets the static format settings
 * that recorders and players created afterwards read.
 */
package com.fendezo.app.plugin.audio;

import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.fendezo.tools.SysTools;
import com.fendezo.utils.ByteArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Talking  extends Handler implements IGTModule
{
	public Talking()
	{
		GTApp.getInstance().RegModule("Talking", this);
	}
	public void handleMessage(Message msg)
	{		
		// Each case fills agv and forwards it to MainApp, except the permission request, which
		// goes to SysTools.
		HashMap<String, Object> agv = new HashMap<String, Object>();
		Bundle data = msg.getData();
		int sndID = 0;	
		
		switch (msg.what)
		{
			case EVE_RECORD_END:
			{				
				agv.put("data",m_Recorder.getRawData());
				agv.put("timelen", m_Recorder.getTimeLen());
				
				// Clearing the reference lets the next StartSpeak create a fresh recorder.
				m_Recorder = null;
				GTApp.Event2Module("MainApp", "OnMicRecordEnd",agv);	
			}
			break;
			case EVE_RECORD_VOLUME:
			{
				agv.put("volume", msg.getData().getInt("volume"));
				GTApp.Event2Module("MainApp", "OnMicVolume", agv);
			}
			break;
			case EVE_PLAY_END:
			{
				sndID = data.getInt("sndID");
				m_szPlayer.remove(sndID);
				agv.put("sndID", sndID);
				GTApp.Event2Module("MainApp", "OnPlayTalkEnd",agv);
			}			
			break;
			case EVE_REQUEST_PERMISSION:
			{
				String[] permissions = data.getStringArray("permissions");				
				ArrayList<String> l = new ArrayList<String>();
				for (String s:permissions)
					l.add(s);
				SysTools.requestPermissions(l,null);
			}
			break;
		}
	}
	/**
	 * Event names match case-insensitively, and unknown names are ignored; StartPlay and StopPlay
	 * unbox "sndID" as an Integer.
	 */
	public void onJniEvent(Long sessionid,String evename,Map<String, Object> agv)
	{
		if (evename.equalsIgnoreCase("Init"))
		{
			Init(agv);
		}
		else if (evename.equalsIgnoreCase("StartSpeak"))
		{
			StartSpeak();
		}
		else if (evename.equalsIgnoreCase("StopSpeak"))
		{
			StopSpeak();
		}
		else if (evename.equalsIgnoreCase("StartPlay"))
		{
			int sndID = (Integer)agv.get("sndID");
			ByteArray data = (ByteArray)agv.get("data");
			StartPlay(sndID,data);
		}
		else if (evename.equalsIgnoreCase("StopPlay"))
		{
			int sndID = (Integer)agv.get("sndID");
			StopPlay(sndID);
		}
	}
	
	public void onJavaEvent(String evename,Bundle agv)
	{
		
	}
	public void onAppResume()
	{
		
	}
	public void onAppPause()
	{
		
	}
	public void onAppDestroy()
	{
		
	}
	/**
	 * Keys that are absent keep their previous values; the settings are static, so they apply to
	 * every later Recorder and Player.
	 */
	public void Init(Map<String, Object> agv)
	{
		if (agv.containsKey("channels"))
			sChannels = (Integer)agv.get("channels");
		if (agv.containsKey("sampleRate"))
			sSampleRate = (Integer)agv.get("sampleRate");
		if (agv.containsKey("bitsPerSample"))
			sBitsPerSample = (Integer)agv.get("bitsPerSample");	
	}
	/**
	 * A StartSpeak while a recording is running is ignored until EVE_RECORD_END clears m_Recorder.
	 */
	public void StartSpeak()
	{					
		if (m_Recorder == null)
		{
			m_Recorder = new Recorder(GTApp.getInstance().getApplication(),this);
			m_Recorder.startRecording();
		}
	}
	public void StopSpeak()
	{			
		if (m_Recorder != null)
		{
			m_Recorder.stopRecording();
		}
	}
	public void StartPlay(int sndID,ByteArray data)
	{
		// Empty data returns with no end event; a sndID that already has a player is also ignored.
		if (data == null || data.length() == 0)
			return;		
		
		Player p = m_szPlayer.get(sndID);
		if (p == null)
		{
			p = new Player(this);
			m_szPlayer.put(sndID, p);
			p.Play(sndID,data);
		}	
	}
	public void StopPlay(int sndID)
	{
		Player p = m_szPlayer.get(sndID);
		if (p != null)
		{
			p.stopPlaying();
		}
		else
		{
			Bundle data = new Bundle();
			data.putInt("sndID", sndID);
			Message msg = new Message();
			msg.what = Talking.EVE_PLAY_END;
			msg.setData(data);
			// With no player for this id, the message is handled directly, so MainApp still
			// receives OnPlayTalkEnd synchronously.
			handleMessage(msg);
		}
	}
	
	public static int sChannels = 1;
	public static int sSampleRate = 8000;
	public static int sBitsPerSample = 16;
	public final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private Recorder m_Recorder;
	private HashMap<Integer,Player> m_szPlayer = new HashMap<Integer,Player>();
	/**
	 * Recording cap of 60000 ms.
	 */
	public final static int maxMillis = 60*1000;
	/**
	 * Message.what codes shared by Recorder, Player and handleMessage.
	 */
	public static final int EVE_RECORD_END = 10;
	public static final int EVE_RECORD_VOLUME = 11;
	public static final int EVE_PLAY_END = 20;
	public static final int EVE_REQUEST_PERMISSION = 30;
}

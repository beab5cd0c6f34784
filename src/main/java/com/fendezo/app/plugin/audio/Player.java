/*
 * Plays one recorded clip on its own thread. Play stores the clip id and its GTP-encoded payload,
 * then starts the thread. run decodes the payload map and turns its speex bytes into PCM with
 * Speex.decode. It then streams the samples to an AudioTrack in chunks until all are written or
 * stopPlaying clears the volatile flag. When run returns normally, it posts EVE_PLAY_END with the
 * clip id to the handler.
 */
package com.fendezo.app.plugin.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fendezo.utils.ByteArray;
import com.fendezo.utils.GTP;

import java.util.HashMap;
import java.util.Map;

public class Player extends Thread
{
	public Player(Handler handle)
	{
		isPlaying = false;
		m_Handle = handle;
	}
	/**
	 * Puts m_SndID in the Bundle under "sndID", the key Talking.handleMessage reads to remove this
	 * player from its map.
	 */
	public void dispatchEve(int eve)
	{
		Bundle data = new Bundle();
		data.putInt("sndID", m_SndID);
		Message msg = new Message();
		msg.what = eve;
		msg.setData(data);
		m_Handle.sendMessage(msg);		
	}
	/**
	 * A Thread can be started only once, so each Player plays a single clip; Talking creates a new
	 * one per sndID.
	 */
	public void Play(int sndID,ByteArray data)
	{
		m_SndID = sndID;
		m_Data = data;
		start();
	}
	public void stopPlaying()
	{
		isPlaying = false;
	}
	public void run()
	{	
		isPlaying = true;
		
		// Rewinds the buffer so GTP.decode reads from its start.
		m_Data.setPosition(0);
		Object o = GTP.decode(m_Data);
		HashMap<String, Object> data = null;
		if (o instanceof Map<?, ?>)
		{
			data = (HashMap<String, Object>)o;
		}
		if (data != null)
		{
			ByteArray speexdata = (ByteArray)data.get("speex");
			
			// Falls back to Talking's static settings when the payload has no "channels" or
			// "sampleRate" key.
			int channels = Talking.sChannels;
			if (data.containsKey("channels"))
				channels = (Integer)data.get("channels");
			
			int sampleRate = Talking.sSampleRate;
			if (data.containsKey("sampleRate"))
				sampleRate = (Integer)data.get("sampleRate");
			

			if (speexdata.length() > 0)
			{
				short[] pcmdata = Speex.decode(speexdata.cloneRawData());
				if (pcmdata.length > 0)
				{					
					int chn = AudioFormat.CHANNEL_OUT_MONO;
					// Any channel count other than 2 plays as mono.
					if (channels == 2)
						chn = AudioFormat.CHANNEL_OUT_STEREO;
					AudioTrack audioTrack = null;
					try
					{
						int playbufsize = AudioTrack.getMinBufferSize(sampleRate,
								chn,
								Talking.audioEncoding);
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								sampleRate,
								chn,
								Talking.audioEncoding, 
								playbufsize, AudioTrack.MODE_STREAM );		

						audioTrack.play();
						int datalen = pcmdata.length;
						int pos = 0;
						while (pos < datalen && isPlaying)
						{
							// For example, 5000 samples with playbufsize 1280 are written as 1280
							// four times, then 120.
							int flen = Math.min(datalen-pos, playbufsize);
							int wlen = audioTrack.write(pcmdata, pos, flen);
							// A zero return from write leaves pos unchanged and repeats the loop; a
							// negative error code ends playback.
							if (wlen < 0)
								break;
							pos += wlen;
						}
						if (audioTrack != null)
						{
							audioTrack.stop();
							audioTrack.release();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (audioTrack != null)
							audioTrack.release();
					}
				}
			}			
		}
		// Reached also when the payload is not a map or holds no speex data, so the end event is
		// still sent.
		isPlaying = false;		
		dispatchEve(Talking.EVE_PLAY_END);
	}
	/**
	 * volatile so that stopPlaying, called on another thread, is seen by the write loop.
	 */
	private volatile boolean isPlaying = true;
	private Handler m_Handle;
	private int m_SndID;
	private ByteArray m_Data;
}

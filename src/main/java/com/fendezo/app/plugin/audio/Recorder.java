/*
 * Captures microphone audio on its own thread and packs it as a GTP-encoded map. run first checks
 * the RECORD_AUDIO permission; if it is missing, run asks the handler to request it and ends at
 * once. Otherwise run silences the ringer, reads PCM chunks until stopRecording or maxMillis, then
 * drains what is left in the buffer. It encodes the samples with Speex into m_SpeexData and
 * restores the ringer. Each read posts a volume level. The final EVE_RECORD_END lets Talking
 * collect getRawData and getTimeLen, so those are read only after that message.
 */
package com.fendezo.app.plugin.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fendezo.tools.SysTools;
import com.fendezo.utils.ByteArray;
import com.fendezo.utils.GTP;

import java.util.HashMap;

public class Recorder extends Thread 
{
	public Recorder(Context ctx,Handler handle)
	{
		m_Context = ctx;
		m_Handle = handle;
		m_SpeexData = new ByteArray();
		
		if (Talking.sChannels == 1) 
			m_nRecordChn = AudioFormat.CHANNEL_IN_MONO;
		else 
			m_nRecordChn = AudioFormat.CHANNEL_IN_STEREO;
		
		// This minimum buffer size is used both for the AudioRecord and for the length of
		// m_ReadBuf.
		m_nReadBufSize = AudioRecord.getMinBufferSize(Talking.sSampleRate,
				m_nRecordChn,
				Talking.audioEncoding) ;
		
		m_ReadBuf = new short[m_nReadBufSize];
	}
	public void stopRecording()
	{
		isRecording = false;
	}
	public void startRecording()
	{
		start();
	}
	public long getTimeLen()
	{
		return m_nTimeLen;
	}
	public ByteArray getRawData()
	{		
		return m_SpeexData;
	}
	/**
	 * Takes the mean square of the samples and scales it. For example, a mean square of 60000
	 * gives 60000/10000 = 6, shifted right to 3, times 5 = 15. Callers pass bpos 0, so dividing by
	 * readlen gives the mean.
	 */
	private void PostVolume(short[] readbuf,int bpos,int readlen)
	{
		long v = 0;
		for (int i = bpos; i < readlen; i++) 
		{
			v += readbuf[i] * readbuf[i];
		}
		int volume = Math.abs((int) ((float) v / (float) readlen) / 10000)>>1;
		volume *= 5;

		Bundle bundle = new Bundle();
		bundle.putInt("volume", volume);
		Message msg = new Message();
		msg.what = Talking.EVE_RECORD_VOLUME;
		msg.setData(bundle);
		m_Handle.sendMessage(msg);			
	}
	private int Record(AudioRecord mAudioRecord)
	{
		int readlen = mAudioRecord.read(m_ReadBuf, 0, m_nReadBufSize);
		// Zero or negative results append nothing; the raw count is returned so the drain loop in
		// run can stop on it.
		if (readlen > 0 && AudioRecord.ERROR_INVALID_OPERATION != readlen)
		{
			PostVolume(m_ReadBuf,0,readlen);
						
			// A null m_PCMData means no samples yet, so the first chunk is copied into a fresh
			// array.
			if (m_PCMData != null)
			{
				int olen = m_PCMData.length;
				// Each read reallocates and copies the whole buffer, so recording cost grows with
				// the square of its length, bounded by maxMillis.
				short[] data = new short[olen + readlen];
				System.arraycopy(m_PCMData,0, data, 0,olen);
				System.arraycopy(m_ReadBuf,0, data, olen,readlen);
				m_PCMData = data;
			}
			else
			{
				m_PCMData = new short[readlen];
				System.arraycopy(m_ReadBuf,0, m_PCMData, 0,readlen);
			}
		}
		return readlen;
	}
	public void run()
	{		
		// Outputs start empty; if permission is missing or no samples arrive, getRawData returns
		// an empty buffer.
		m_SpeexData.clear();
		m_PCMData = null;
		m_nTimeLen = 0;
		
		// Posts the permission request and then EVE_RECORD_END straight away, so Talking clears
		// its recorder and MainApp gets an empty result.
		if (!SysTools.checkPermission(Manifest.permission.RECORD_AUDIO))
		{
			String[] permissions = new String[1]; 
			permissions[0] = Manifest.permission.RECORD_AUDIO;
			
			Bundle data = new Bundle();
			data.putStringArray("permissions", permissions);
			Message msg = new Message();
			msg.setData(data);
			msg.what = Talking.EVE_REQUEST_PERMISSION;
			m_Handle.sendMessage(msg);	
			
			Message msg1 = new Message();
			msg1.what = Talking.EVE_RECORD_END;
			m_Handle.sendMessage(msg1);
			
			return;
		}
		
		try
		{
			AudioManager mAudioManager;
			mAudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			// The -1 marker means the ringer mode was not read, so it is not restored later.
			int lastmode = -1;
			
			try
			{
				lastmode = mAudioManager.getRingerMode();
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
			
			AudioRecord mAudioRecord= new AudioRecord(MediaRecorder.AudioSource.MIC,
					Talking.sSampleRate,
					m_nRecordChn,
					Talking.audioEncoding, 
					m_nReadBufSize);
			mAudioRecord.startRecording();
			long starttime = System.currentTimeMillis();
			
			while(isRecording)	
			{
				Record(mAudioRecord);
				// maxMillis caps a take at one minute even without stopRecording.
				if ((System.currentTimeMillis() - starttime) >= Talking.maxMillis)
					break;
			}	
			
			// Wall-clock length of the capture loop, taken before the drain.
			m_nTimeLen = System.currentTimeMillis() - starttime;
			
			mAudioRecord.stop();		
			
			// drain whatever is still buffered after stopping
			while (true)
			{
				if (Record(mAudioRecord) <= 0)
					break;
			}		
			
			// With no samples, m_SpeexData stays empty and no map is encoded.
			if (m_PCMData != null)
			{
				byte[] speexdata = Speex.encode(m_PCMData,
						Talking.sChannels,
						Talking.sSampleRate,
						Talking.sBitsPerSample);
				
				// These keys are the ones Player reads back; "timelen" is stored as a long.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("timelen",m_nTimeLen);
				data.put("speex", speexdata);
				data.put("channels", Talking.sChannels);
				data.put("sampleRate", Talking.sSampleRate);
				data.put("bitsPerSample", Talking.sBitsPerSample);
				
				GTP.encode(data, m_SpeexData);
			}
			
			mAudioRecord.release();
			
			if (lastmode != -1)
				mAudioManager.setRingerMode(lastmode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Posted after a successful take or a caught exception, so Talking always releases its
		// m_Recorder reference.
		Message msg = new Message();
		msg.what = Talking.EVE_RECORD_END;
		m_Handle.sendMessage(msg);		
	}
	private ByteArray m_SpeexData;
	private short[] m_PCMData;
	private int m_nRecordChn;
	private int m_nReadBufSize;
	private short[] m_ReadBuf;
	/**
	 * volatile so that stopRecording from another thread ends the capture loop.
	 */
	private volatile boolean isRecording = true;
	private Context m_Context;
	private long m_nTimeLen;
	private Handler m_Handle;
}

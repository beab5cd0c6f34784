/*
 * Listens for signal-strength changes and, on each one, sends the active connection's type and
 * strength to the "MainApp" module. It registers itself as module "NetWorkStatus" when built. Its
 * IGTModule callbacks do nothing.
 */
package com.fendezo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;

import java.util.HashMap;
import java.util.Map;

public class NetWorkStatus extends PhoneStateListener implements IGTModule
{
	private Context m_Ctx;
	private ConnectivityManager m_ConnectivityManager;
	/**
	 * One map reused for every report, so each event overwrites the same two keys.
	 */
	private HashMap<String, Object> m_szStatus = new HashMap<String, Object>();

	public NetWorkStatus(Context ctx)
	{
		super();
		m_Ctx = ctx;
		((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		m_ConnectivityManager = (ConnectivityManager) m_Ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		GTApp.getInstance().RegModule("NetWorkStatus", this);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);
		// Stays -1 when nothing is connected or the type is neither Wi-Fi nor mobile, which is
		// reported as "none" with strength 0.
		int type = -1;
		int strength = 0;// 信号强度
		NetworkInfo ni = m_ConnectivityManager.getActiveNetworkInfo();
		// 检查网络是否可用
		if (ni != null && ni.isAvailable() && ni.isConnected())
		{
			switch (ni.getType())
			{
				case ConnectivityManager.TYPE_WIFI:
					type = 2;
					WifiManager wifiManager = (WifiManager) m_Ctx.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// Wi-Fi strength is the RSSI in dBm.
					strength = wifiInfo.getRssi();
					break;
				case ConnectivityManager.TYPE_MOBILE:// 使用2G/3G上网
					if (signalStrength.isGsm())
					{
						// 99 is the GSM "not known" value and is passed on unchanged; otherwise an
						// ASU of 20 becomes 20*2-113 = -73 dBm.
						if (signalStrength.getGsmSignalStrength() != 99)
							strength = signalStrength.getGsmSignalStrength() * 2 - 113;// -113最差，-51最强.
						else
							strength = signalStrength.getGsmSignalStrength();
						type = 0;
					}
					else
					{
						// Non-GSM mobile is treated as CDMA, using its dBm reading.
						strength = signalStrength.getCdmaDbm();
						type = 1;
					}
					break;
			}
		}

		switch (type)
		{
			case 0:
				m_szStatus.put("type", "gsm");
				break;
			case 1:
				m_szStatus.put("type", "cdma");
				break;
			case 2:
				m_szStatus.put("type", "wifi");
				break;
			default:
				m_szStatus.put("type", "none");
				break;
		}

		m_szStatus.put("strength", strength);
		// The same map instance is passed on every event.
		GTApp.Event2Module("MainApp", "OnNetWorkStatusData", m_szStatus);
	}

	@Override
	public void onJniEvent(Long sessionid, String evename, Map<String, Object> agv)
	{

	}

	@Override
	public void onJavaEvent(String evename, Bundle agv)
	{

	}

	@Override
	public void onAppResume()
	{

	}

	@Override
	public void onAppPause()
	{

	}

	@Override
	public void onAppDestroy()
	{

	}
}

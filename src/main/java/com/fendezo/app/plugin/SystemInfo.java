/*
 * Gathers device status for native callers: battery percentage, network type and a 0–5 signal
 * level go into m_szStatus, and reachability plus connection type go into m_szNetWorkStatus. The
 * constructor starts a signal-strength listener, registers battery and connectivity broadcast
 * receivers, takes a first network snapshot and registers the module with GTApp as "SystemInfo".
 * After that, system callbacks keep both maps current, and a connectivity broadcast that changes
 * reachability or type is forwarded to the "MainLink" module. onJniEvent answers "GetSystemInfo"
 * and "GetNetWorkStatus" by refreshing and then returning the matching map.
 */
package com.fendezo.app.plugin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInfo implements IGTModule
{
    /**
     * Holds "power" (0–100), "network_type" and "network_strength" (0–5), each written by its own
     * callback; a GetSystemInfo reply holds only the keys whose callbacks have already run.
     */
    private Map<String,Object> m_szStatus = new HashMap<String, Object>();
    /**
     * Cleared and refilled by onRefNetworkStatus with "reachable" and, when connected, "type"; the
     * same map object is sent in MainLink events and GetNetWorkStatus replies.
     */
    private Map<String,Object> m_szNetWorkStatus = new HashMap<String, Object>();

    /**
     * Snapshot from the previous onRefNetworkStatus call, used only to decide whether the next
     * call reports a change; m_nLastNetType is -1 while disconnected.
     */
    private boolean                                 m_LastConnectReached = false;
    private int                                     m_nLastNetType = -1;
    /**
     * Guards RegReceiver and UnRegReceiver so repeated calls do not register or unregister the
     * receivers twice.
     */
    private boolean m_bReceiverRegd = false;

    public SystemInfo()
    {
        // 监听信号强度
        this.monitorNetWorkStrengths();
        this.RegReceiver();

        // Seeds m_LastConnectReached and m_nLastNetType, so a later broadcast that finds the same
        // state returns false and sends no MainLink event.
        this.onRefNetworkStatus();
        GTApp.getInstance().RegModule("SystemInfo", SystemInfo.this);
    }

    /**
     * 监听电量，网络的变化
     */
    private BroadcastReceiver m_BatteryLevelRcvr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as -1 and fail the check below, which leaves the previous
            // "power" value in place.
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            if(rawlevel >= 0 && scale > 0)
            {
                // Scales to a percentage with integer division, e.g. level 37 of scale 50 gives
                // 74, and level 1 of scale 3 gives 33.
                int level = rawlevel * 100 / scale;
                m_szStatus.put("power", level);
            }
        }
    };

    BroadcastReceiver m_NetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change in reachability or connection type is forwarded; broadcasts that leave
            // both the same are dropped.
            if( onRefNetworkStatus())
            {
                GTApp.Event2Module("MainLink", "OnNetworkStatusChg", m_szNetWorkStatus);
            }
        }
    };

    @Override
    public void onAppResume()
    {
        // onAppPause does not unregister, so after the constructor this call usually does nothing
        // because of the m_bReceiverRegd guard.
        RegReceiver();
    }

    @Override
    public void onAppPause()
    {
    }

    @Override
    public void onAppDestroy()
    {
    }

    /**
     * Both receivers are registered on the Application context, so they are tied to the
     * application's lifetime rather than to any activity.
     */
    protected void RegReceiver()
    {
        if(!m_bReceiverRegd)
        {
            Application app =GTApp.getInstance().getApplication();
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            app.registerReceiver(m_BatteryLevelRcvr, batteryLevelFilter);

            //Intent 注册
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            app.registerReceiver(m_NetworkStatusReceiver, filter);
            m_bReceiverRegd = true;
        }
    }

    protected void UnRegReceiver()
    {
        if(m_bReceiverRegd)
        {
            Application app =GTApp.getInstance().getApplication();
            app.unregisterReceiver(m_BatteryLevelRcvr);
            app.unregisterReceiver(m_NetworkStatusReceiver);
            m_bReceiverRegd = false;
        }
    }

    /**
     * Re-registering for the sticky ACTION_BATTERY_CHANGED broadcast makes the system deliver the
     * current battery intent again; that update arrives through onReceive, so a map returned in
     * the same call may still hold the earlier reading.
     */
    private void ForceRefreshBattery()
    {
        if(m_BatteryLevelRcvr != null)
        {
            Application app =GTApp.getInstance().getApplication();
            app.unregisterReceiver(m_BatteryLevelRcvr);
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            app.registerReceiver(m_BatteryLevelRcvr, batteryLevelFilter);
        }
    }

    /**
     * 网络是否可用
     * @param networkType
     * @return
     */
    private static boolean NetworkReachable(int networkType){
        // Scans every network for one that is available, connected and of the given
        // ConnectivityManager type; -1 (no type) returns false without querying anything.
        boolean bRet = false;
        if(networkType != -1)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) GTApp.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for(int i =0;i<networks.length;i++)
            {
                Network net = networks[i];
                NetworkInfo netinfo = connectivityManager.getNetworkInfo(net);
                if(netinfo != null && netinfo.isAvailable() && netinfo.isConnected() && netinfo.getType() == networkType)
                    return true;
            }
        }
        return bRet;
    }

    /**
     * Rebuilds m_szNetWorkStatus from the active network and returns true on a change: wifi to
     * wifi gives false, wifi to mobile true, connected to disconnected true, disconnected to
     * disconnected false.
     */
    private boolean onRefNetworkStatus()
    {
        boolean bChg = true;
        ConnectivityManager connectivityManager = (ConnectivityManager)GTApp.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first keeps a stale "type" out of the map once the connection is lost.
        m_szNetWorkStatus.clear();

        NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
        if(netinfo!= null && netinfo.isAvailable() && netinfo.isConnected())
        {
            m_LastConnectReached = true;
            m_szNetWorkStatus.put("reachable",true);
            int type = netinfo.getType();
            switch (type)
            {
                case ConnectivityManager.TYPE_WIFI:
                {
                    m_szNetWorkStatus.put("type", "wifi");
                    break;
                }
                case ConnectivityManager.TYPE_MOBILE:
                {
                    m_szNetWorkStatus.put("type", "wwan");
                    break;
                }
                default:
                {
                    m_szNetWorkStatus.put("type", "unknown");
                    break;
                }
            }

            // Any type code not matching the last one counts as a change, including the first
            // connection after -1.
            if(m_nLastNetType != type)
                bChg= true;
            else
                bChg = false;

            m_nLastNetType = type;
        }
        else
        {
            m_szNetWorkStatus.put("reachable", false);
            // bChg stays true only when the previous snapshot was connected, so losing a
            // connection is reported once and later disconnected refreshes are not.
            if(!m_LastConnectReached)
                bChg = false;
            m_LastConnectReached = false;
            m_nLastNetType = -1;
        }
        return bChg;
    }


    /**
     * 监听信号强度的变化
     */
    private void monitorNetWorkStrengths()
    {
        // Signal updates arrive through the PhoneStateListener; each one re-reads the active
        // network and rewrites "network_type" and "network_strength".
        final Application app = GTApp.getInstance().getApplication();
        final TelephonyManager telephoneManager = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        final ConnectivityManager connectivityManager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final WifiManager wifiManager=(WifiManager)app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PhoneStateListener phoneStateListener = new PhoneStateListener(){
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // Before API 29 the signal text lists the values by position and the tenth field is
                // the LTE dBm; from API 29 the text is named fields, so the LTE reading is asked for
                // (Integer.MAX_VALUE when there is none, as the old text gave).
                int ltedbm;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    List<CellSignalStrengthLte> lte = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
                    ltedbm = lte.isEmpty() ? Integer.MAX_VALUE : lte.get(0).getDbm();
                } else {
                    ltedbm = Integer.parseInt(signalStrength.toString().split(" ")[9]); // lte dbm
                }
                int asu = signalStrength.getGsmSignalStrength();
                // Converts GSM ASU to dBm for the fallback rating below, e.g. ASU 15 gives 15 * 2
                // - 113 = -83.
                int dbm = asu * 2 - 113; //将ASU转换为DBm
                // Stays 0 when there is no usable connection or the connection is neither wifi nor
                // mobile.
                int strength = 0;
                NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
                if(netinfo!= null && netinfo.isAvailable() && netinfo.isConnected())
                {
                    int type = netinfo.getType();
                    switch (type)
                    {
                        case ConnectivityManager.TYPE_WIFI:
                        {
                            m_szStatus.put("network_type", "WIFI");
                            final WifiInfo wifiInfo=wifiManager.getConnectionInfo();
                            // Wifi RSSI is already in dBm, so it goes straight into the dBm
                            // thresholds; for example, -65 gives level 4.
                            strength = getWIFIStrengthLv(wifiInfo.getRssi());
                            break;
                        }
                        case ConnectivityManager.TYPE_MOBILE:
                        {
                            int network_type = telephoneManager.getNetworkType();
                            switch (network_type)
                            {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                {
                                    m_szStatus.put("network_type", "GSM");
                                    strength = getGSMStrengthLv(asu);
                                    break;
                                }
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                {
                                    m_szStatus.put("network_type", "4G LTE");
                                    strength = getLTEStrengthLv(ltedbm);
                                    break;
                                }
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                {
                                    m_szStatus.put("network_type", "3G");
                                    strength = getCDMAStrengthLv(signalStrength);
                                    break;
                                }
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                {
                                    m_szStatus.put("network_type", "3G");
                                    strength = getEVDOStrengthLv(signalStrength);
                                    break;
                                }
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                {
                                    m_szStatus.put("network_type", "4G");
                                    strength = getGSMStrengthLv(asu);
                                    break;
                                }
                                default:
                                {
                                    m_szStatus.put("network_type", "MOBILE");
                                    // Mobile types with no case of their own are rated from the
                                    // ASU-derived dBm using the same thresholds as wifi.
                                    strength = getWIFIStrengthLv(dbm);
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                        {
                            m_szStatus.put("network_type", "none");
                            break;
                        }
                    }
                }
                else
                {
                    m_szStatus.put("network_type", "none");
                }
                // Written on every callback, so a lost connection resets the level to 0.
                m_szStatus.put("network_strength", strength);
            }

            /**
             * 根据信号强度dbm划分信号等级
             * @param signal 信号强度(-120~0dbm)
             * @return 信号等级（0-5）
             */
            private int getWIFIStrengthLv (int signal) {
                // Checks thresholds from strongest to weakest and returns at the first match, e.g.
                // -75 fails -70 but meets -80, giving 3; anything below -110 gives 0.
                int position;
                if (signal >= -50) {
                    position = 5;
                } else if (signal >= -70) {
                    position = 4;
                } else if (signal >= -80) {
                    position = 3;
                } else if (signal >= -100) {
                    position = 2;
                } else if (signal >= -110) {
                    position = 1;
                } else {
                    position = 0;
                }
                return position;
            }


            /**
             * 根据信号强度dbm划分信号等级
             * @param signal 信号强度(-140~-45dbm)
             * @return 信号等级（0-5）
             */
            private int getLTEStrengthLv (int signal){
                // Same descending checks with LTE thresholds, e.g. -105 gives 3; the
                // Integer.MAX_VALUE used when there is no LTE reading passes the first test and
                // gives 5, and values below -140 stay 0.
                int level = 0;
                if (signal >= -85) {
                    level = 5;
                } else if (signal >= -100) {
                    level = 4;
                } else if (signal >= -110) {
                    level = 3;
                } else if (signal >= -125) {
                    level = 2;
                } else if (signal >= -140) {
                    level = 1;
                }
                return level;
            }

            /**
             * 根据信号强度dbm划分CDMA信号等级
             * @param signalStrength
             * @return 信号等级（0-5）
             */
            private int getCDMAStrengthLv (SignalStrength signalStrength)
            {
                // Rates dBm and Ec/Io separately and returns the lower of the two; the dBm scale
                // tops out at 4, so the result never exceeds 4, e.g. dBm -82 gives 3 and Ec/Io
                // -100 gives 4, returning 3.
                int levelDbm, levelEcio;
                int  dbm = signalStrength.getCdmaDbm();
                int ecio = signalStrength.getCdmaEcio();

                if (dbm >= -75) {
                    levelDbm = 4;
                } else if (dbm >= -80) {
                    levelDbm = 4;
                } else if (dbm >= -85) {
                    levelDbm = 3;
                } else if (dbm >= -95) {
                    levelDbm = 2;
                } else if (dbm >= -100) {
                    levelDbm = 2;
                } else {
                    levelDbm = 0;
                }

                if (ecio >= -90) {
                    levelEcio = 5;
                } else if (ecio >= -105) {
                    levelEcio = 4;
                } else if (ecio >= -120) {
                    levelEcio = 3;
                } else if (ecio >= -130) {
                    levelEcio = 2;
                } else if (ecio >= -150) {
                    levelEcio = 2;
                } else {
                    levelEcio = 0;
                }
                return (levelDbm >= levelEcio) ? levelEcio : levelDbm;
            }

            /**
             * 根据信号强度dbm划分EV-DO信号等级
             * @param signalStrength
             * @return 信号等级（0-5）
             */
            private int getEVDOStrengthLv (SignalStrength signalStrength){
                // Rates EV-DO dBm and SNR separately and returns the lower one, e.g. dBm -70 gives
                // 4 and SNR 3 gives 2, returning 2.
                int levelEvdoDbm, levelEvdoSnr;
                int dbm = signalStrength.getEvdoDbm();
                int snr = signalStrength.getEvdoSnr();
                if (dbm >= -65) {
                    levelEvdoDbm = 5;
                } else if (dbm >= -75) {
                    levelEvdoDbm = 4;
                } else if (dbm >= -85) {
                    levelEvdoDbm = 3;
                } else if (dbm >= -95) {
                    levelEvdoDbm = 2;
                } else if (dbm >= -105) {
                    levelEvdoDbm = 1;
                } else {
                    levelEvdoDbm = 0;
                }

                if (snr >= 7) {
                    levelEvdoSnr = 5;
                } else if (snr >= 5) {
                    levelEvdoSnr = 4;
                } else if (snr >= 4) {
                    levelEvdoSnr = 3;
                } else if (snr >= 3) {
                    levelEvdoSnr = 2;
                } else if (snr >= 1) {
                    levelEvdoSnr = 1;
                } else {
                    levelEvdoSnr = 0;
                }

                return (levelEvdoDbm >= levelEvdoSnr) ? levelEvdoSnr : levelEvdoDbm;
            }


            /**
             * 根据信号强度dbm划分GSM信号等级
             * @param asu 信号强度(0~99)
             * @return 信号等级（0-5）
             */
            private int getGSMStrengthLv (int asu){
                // ASU 99 is the unknown reading and, like 0–2, gives 0; otherwise 12 and above
                // give 5, and 10 gives 4.
                int iconLevel;
                if (asu <= 2 || asu == 99) iconLevel = 0;
                else if (asu >= 12) iconLevel = 5;
                else if (asu >= 8) iconLevel = 4;
                else if (asu >= 5) iconLevel = 3;
                else if (asu >= 3) iconLevel = 2;
                else iconLevel = 1;
                return iconLevel;
            }
        };
        // Only signal-strength events are requested; the listener stays active for the process
        // because nothing in this class stops it.
        telephoneManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
    }

    @Override
    public void onJniEvent(final Long sessionid, final String evename, final Map<String, Object> args)
    {
        // Triggers a battery re-read, then replies with the current status map; the reply does not
        // wait for that refresh.
        if(evename.equals("GetSystemInfo"))
        {
            ForceRefreshBattery();
            GTApp.JniCallRetOk(sessionid, m_szStatus);
        }
        else if(evename.equals("GetNetWorkStatus"))
        {
            // Refreshes before replying so the answer matches the current connection; the change
            // flag is ignored here, so no MainLink event comes from this path.
            onRefNetworkStatus();
            GTApp.JniCallRetOk(sessionid, m_szNetWorkStatus);
        }
    }

    @Override
    public void onJavaEvent(final String event, final Bundle result){}
}

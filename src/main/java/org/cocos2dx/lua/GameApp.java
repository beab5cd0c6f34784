/*
 * Sets up the application process: multidex is installed while the base context attaches, and then
 * onCreate hands this object to GTApp as both the application context and the IGTAppCfg provider.
 * getPlatFormData fills a caller-supplied map with version, bundle id, WeChat install state and
 * manifest meta-data values.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTAppCfg;
import com.fendezo.app.plugin.acc.WeChat;
import com.fendezo.tools.SysTools;

import java.util.ArrayList;
import java.util.HashMap;

public class GameApp extends MultiDexApplication implements IGTAppCfg {
    @Override
    public void onCreate() {


        super.onCreate();

        // The same object is passed twice, once as the Context and once as the IGTAppCfg
        // implementation.
        GTApp.getInstance().Init(GameApp.this,GameApp.this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed after super so the base context exists, and before onCreate so classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    /**
     * Logs each network entry's state and type, and returns true at the first CONNECTED one. It
     * returns false when no entry is connected or the array is empty.
     */
    public Boolean hasNetwork(){

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        for(int i = 0;i<info.length;i++){
            System.out.println(i+"===状态==="+info[i].getState());
            System.out.println(i+"===类型==="+info[i].getTypeName());
            if(info[i].getState() == NetworkInfo.State.CONNECTED){
                return true;
            }
        }
        return false;
    }

    @Override
    public void getPlatFormData(HashMap<String, Object> cfgobj) {
        cfgobj.put("UPDATE_URL",(String)SysTools.getAppMetaData("com.fendezo.appinfo.update_url"));
        cfgobj.put("appver",SysTools.getAppVer());
        // "appver" and "appversion" get the same value.
        cfgobj.put("appversion",SysTools.getAppVer());
        cfgobj.put("bundleid",SysTools.getBundleID());
        cfgobj.put("APPID",(Integer)SysTools.getAppMetaData("com.fendezo.appinfo.appid"));
        cfgobj.put("channel",(String)SysTools.getAppMetaData("com.fendezo.appinfo.channel"));
        cfgobj.put("invitecode",(String)SysTools.getAppMetaData("com.fendezo.appinfo.invitecode"));
        cfgobj.put("debug_mode",(Boolean)SysTools.getAppMetaData("com.fendezo.appinfo.debug_mode"));
        cfgobj.put("kind",(String)SysTools.getAppMetaData("com.fendezo.appinfo.kind"));
        cfgobj.put("source",(String)SysTools.getAppMetaData("com.fendezo.appinfo.talkingdata.channel"));
        cfgobj.put("wechat", WeChat.isWXAppInstalled());
        String resList = (String)SysTools.getAppMetaData("com.fendezo.appinfo.reslist");
        // String.split drops trailing empty pieces, so "a;b;" gives ["a","b"].
        String[] resLists = resList.split(";");
        ArrayList<String> reslist = new ArrayList<String>();
        for (int i = 0; i < resLists.length; i++){
            reslist.add(resLists[i]);
        }
        cfgobj.put("reslist", reslist);

    }
}

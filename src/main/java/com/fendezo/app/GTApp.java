/*
 * Holds a single process-wide hub that links native code with Java modules: modules register under
 * a name, get lifecycle callbacks from onResume, onPause and onDestroy, and receive events routed
 * by that name. Events from native or Java code are posted as Messages to m_uiHandler and handled
 * on its thread by JniEvent or JavaEvent. There, the module name "GTApp" selects built-in actions
 * (back-press exit, exit, restart, clipboard), and any other name goes to the registered module.
 * Replies and outgoing data are serialized with GTP.encode into byte arrays and handed to the
 * native methods at the end of the class. Init must run before anything that uses the Application,
 * and SetMainActivity must supply an activity before clipboard or thread-runner calls.
 */
package com.fendezo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fendezo.app.activity.GTActivity;
import com.fendezo.utils.ByteArray;
import com.fendezo.utils.ComFunc;
import com.fendezo.utils.GTP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GTApp {
	/**
	 * Message.what codes that tell m_uiHandler whether the Bundle carries a native event with
	 * serialized arguments (JNI_EVE) or a Java event with a Bundle argument (JAVA_EVE).
	 */
	public static final int JAVA_EVE = 2;
	public static final int JNI_EVE = 1;
	/**
	 * Created on the first getInstance call. The static Event2NativeModule methods read this field
	 * directly, so getInstance must have run before they are used.
	 */
	private static GTApp s_GTAPP = null;
	private Application m_APP = null;
	private IGTAppCfg m_Cfg = null;			//app配置接口
	private GTActivity m_MainActivity;		//主activity
	private GTActivity m_MainModule = null;	//主模块
	/**
	 * Registered modules keyed by module name; registering an existing name replaces the earlier
	 * module.
	 */
	private HashMap<String,IGTModule> m_szModule = null;
	private String m_sMainActivityName;		//主activity名字
	/**
	 * While true, UnRegModule ignores removals, so modules that unregister during shutdown leave
	 * the map alone; ExitApp clears it itself.
	 */
	private boolean m_bExiting;				//是否退出中
	
	private GTApp() 
	{
		this.m_szModule = new HashMap<String,IGTModule>();
		this.m_bExiting = false;
	}
	
	public static GTApp getInstance()
	{
		if(GTApp.s_GTAPP == null)
			GTApp.s_GTAPP = new GTApp();
		return GTApp.s_GTAPP;
	}
	
	public void Init(Application app,IGTAppCfg Cfg)
	{
		this.m_APP = app;
		this.m_Cfg = Cfg;
	}
	
	public Application getApplication()
	{
		return this.m_APP;
	}
	
	/**
	 * m_MainModule is the one LobbyBack asks through onAppExit; m_MainActivity is the one used by
	 * getMainActivity, the clipboard handlers and the thread runners.
	 */
	public void SetMainActivity(GTActivity activity)
	{
		this.m_MainModule = activity;
		if(activity == null || activity instanceof GTActivity)
			this.m_MainActivity = activity;
	}
	
	public void SetExit(boolean exiting)
	{
		this.m_bExiting = exiting;
	}
	
	public void ClearModule()
	{
		this.m_szModule.clear();
	}

	public void SetMainActivityName(String name){
		this.m_sMainActivityName = name;
	}
	
	public Activity getMainActivity()
	{
		return this.m_MainActivity;
	}

	public void RegModule(String mname,IGTModule o)
	{
		this.m_szModule.put(mname,o);
	}
	public void UnRegModule(String mname)
	{
		if(!this.m_bExiting)
		{
			this.m_szModule.remove(mname);
		}
	}
	
	public IGTModule findModule(String name)
	{
		return this.m_szModule.get(name);
	}
	
	/**
	 * Forwards the callback to every registered module, in HashMap iteration order, which is not
	 * defined; onPause and onDestroy work the same way.
	 */
	public void onResume()
	{
		Iterator<Map.Entry<String,IGTModule>> listener = this.m_szModule.entrySet().iterator();
		while(listener.hasNext())
		{
			Map.Entry<String,IGTModule> entry = listener.next();
			IGTModule module = entry.getValue();
			module.onAppResume();
		}
	}
	
	public void onPause()
	{
		Iterator<Map.Entry<String,IGTModule>> listener = this.m_szModule.entrySet().iterator();
		while(listener.hasNext())
		{
			Map.Entry<String,IGTModule> entry = listener.next();
			IGTModule module = entry.getValue();
			module.onAppPause();
		}
	}
		
	public void onDestroy()
	{
		Iterator<Map.Entry<String,IGTModule>> listener = this.m_szModule.entrySet().iterator();
		while(listener.hasNext())
		{
			Map.Entry<String,IGTModule> entry = listener.next();
			IGTModule module = entry.getValue();
			module.onAppDestroy();
		}
	}
	
	/**
	 * Decodes rawagv into an argument map. An empty array gives an empty map, and a decoded value
	 * that is not a HashMap is also replaced by an empty map, so handlers always receive a
	 * non-null map. Only the clipboard actions use sessionid and agv, and events for unregistered
	 * module names are dropped without a reply.
	 */
	@SuppressWarnings("unchecked")
	public void JniEvent(Long sessionid,String mname,String evename,byte[] rawagv)
	{
		Map<String,Object> agv;
		Object decoded;
		if(rawagv.length > 0)
		{
			ByteArray data = new ByteArray();
			// Writes the raw bytes in, then rewinds to position 0 so decode reads from the start.
			data.writeBytes(rawagv,-1);
			data.setPosition(0);
			decoded = GTP.decode(data);
		}
		else
		{
			decoded = new HashMap<String,Object>();
		}
		
		if(decoded instanceof HashMap<?,?>)
			agv = (Map<String, Object>) decoded;
		else
			agv = new HashMap<String,Object>();
			
		if(mname.equals("GTApp"))
		{
			if(evename.equals("LobbyBack"))
			{
				this.LobbyBack();
			}
			else if(evename.equals("ExitApp"))
			{
				this.ExitApp();
			}
			else if(evename.equals("RestartApp"))
			{
				RestartApp();
			}
			else if(evename.equals("SetClipboard"))
			{
				SetClipboard(sessionid,agv);
			}
			else if(evename.equals("GetClipboard"))
			{
				GetClipboard(sessionid,agv);
			}
		}
		else
		{
			if(this.m_szModule.containsKey(mname))
			{
				IGTModule module = this.m_szModule.get(mname);
				module.onJniEvent(sessionid, evename, agv);
			}
		}
	}
	
	/**
	 * Routes like JniEvent, but the Bundle is passed through unchanged and the clipboard actions
	 * cannot be reached from here.
	 */
	public void JavaEvent(String mname,String evename,Bundle agv)
	{
		if(mname.equals("GTApp"))
		{
			if(evename.equals("LobbyBack"))
			{
				this.LobbyBack();
			}
			else if(evename.equals("ExitApp"))
			{
				this.ExitApp();
			}
			else if(evename.equals("RestartApp"))
			{
				RestartApp();
			}
		}
		else
		{
			if(this.m_szModule.containsKey(mname))
			{
				IGTModule module = this.m_szModule.get(mname);
				module.onJavaEvent(evename, agv);
			}
		}
	}
	
	//退出
	public void ExitApp()
	{
	    // Set first so that any UnRegModule calls made while the activity finishes are ignored.
	    this.m_bExiting = true;
	    
		if(m_MainActivity != null)
		{
			m_MainActivity.finish();
			m_MainActivity = null;
		}
		
		m_szModule.clear();
		
		// Ends the process, so code placed after a call to ExitApp never runs.
		System.exit(0);
		
	}

	//重启app
	public void RestartApp(){
		Intent intent;
		// With a main activity name set, the restart targets that class in this package; otherwise
		// it uses the package's launcher intent.
		if(this.m_sMainActivityName != null && this.m_sMainActivityName.length() > 0){
			intent = new Intent();
			intent.setComponent(new ComponentName(GTApp.getInstance().getApplication().getBaseContext().getPackageName(),this.m_sMainActivityName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			intent = GTApp.getInstance().getApplication().getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(GTApp.getInstance().getApplication().getBaseContext().getPackageName());
		}

		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 before this
		// one is created.
		PendingIntent restartIntent = PendingIntent.getActivity(m_APP.getApplicationContext(), 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		//退出程序
		AlarmManager mgr = (AlarmManager) m_APP.getSystemService(Context.ALARM_SERVICE);
		// The alarm is scheduled before ExitApp ends the process, so the system relaunches the app
		// about 200 ms later.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200,
				restartIntent); // 200毫秒钟后重启应用

		this.ExitApp();
	}
	
	/**
	 * Time of the last back press that showed the toast. Starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0;
	public void LobbyBack()
	{
		// Two presses within 2000 ms exit. Example: a press at t=5000 shows the toast and records
		// 5000; a press at t=6500 (1500 ms later) exits, while a press at t=7500 would show the
		// toast again. When a main module is set, it can refuse the exit by returning false from
		// onAppExit.
		if((System.currentTimeMillis()-exitTime) > 2000)
		{
		     Toast.makeText(m_APP.getApplicationContext(), "再次点击将退出游戏", Toast.LENGTH_SHORT).show();
		     exitTime = System.currentTimeMillis();
		}
		else
		{
			if(this.m_MainModule == null)
			{
				this.ExitApp();
			}
			else if(this.m_MainModule.onAppExit())
			{
				this.ExitApp();
			}
		}
	}
	
	/**
	 * Puts agv "value" on the clipboard as plain text under agv "label". type defaults to "text",
	 * label to "text" and value to the empty string, and any other type replies error 2. Error 0
	 * means the OS is older than Honeycomb and error 1 means no main activity; success replies
	 * with no payload.
	 */
	@SuppressWarnings("deprecation")
	public void SetClipboard(Long sessionid,Map<String,Object> agv)
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			JniCallRetErr(sessionid,0,"操作系统不支持剪贴板",null);
			return;
		}

		if(m_MainActivity == null){
			JniCallRetErr(sessionid,1,"app状态错误",null);
			return;
		}
		
		 String type = (String)agv.get("type");
		 if(type == null || type.length() == 0){
			 type = "text";
		 }
		 
		 ClipData clipdata = null;
		 if("text".equals(type)){
			 String value = (String)agv.get("value");
			 String label = (String)agv.get("label");
			 if(value == null) value = "";
			 if(label ==null) label = "text";
			 clipdata = ClipData.newPlainText(label, value);
		 }
		 
		 if(clipdata != null){
			 ClipboardManager cm = (ClipboardManager) m_MainActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
			 cm.setPrimaryClip(clipdata);
			 JniCallRetOk(sessionid,null);
		 }
		 else {
			 JniCallRetErr(sessionid,2,"不支持的数据类型",null);
		 }
		
	}
	
	/**
	 * Reads only the first item of the primary clip, and only when the clip's first MIME type is
	 * text/plain, replying with a map of type "text" and that item's text. Errors 2 and 3 both
	 * mean no data, and 4 means an unsupported type.
	 */
	@SuppressWarnings("deprecation")
	public void GetClipboard(Long sessionid,Map<String,Object> agv)
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			JniCallRetErr(sessionid,0,"操作系统不支持剪贴板",null);
			return;
		}
		
		if(m_MainActivity == null){
			JniCallRetErr(sessionid,1,"app状态错误",null);
			return;
		}
		
		ClipboardManager cm = (ClipboardManager) m_MainActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
		
		if(!cm.hasPrimaryClip()){
			JniCallRetErr(sessionid,2,"无数据",null);
			return;
		}
		
		ClipData clipdata = cm.getPrimaryClip();
		if(clipdata == null){
			JniCallRetErr(sessionid,3,"无数据",null);
			return;
		}
		
		Map<String,Object> retagv = null;
		
		ClipData.Item item = clipdata.getItemAt(0);
		if(clipdata.getDescription().getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_PLAIN)){
			retagv = new HashMap<String,Object>();
			retagv.put("type", "text");
			retagv.put("value", item.getText());
		}
		
		if(retagv == null){
			JniCallRetErr(sessionid,4,"不支持的数据类型",null);
		}
		else {
			JniCallRetOk(sessionid,retagv);
		}
	}
	
	//接收java组件回调到app
	private Handler m_uiHandler = new Handler()
	{
		// The Handler is built without a Looper argument, so it binds to the thread that
		// constructed the GTApp instance, and events run there whatever thread posted them.
		@Override
		public void handleMessage(Message msg)
		{
			// Unpacks the Bundle built by Event2NativeModule or JaveEvent2NativeModule; unknown
			// what codes are ignored.
			switch(msg.what)
			{
			case JNI_EVE:
				{
					Bundle data = msg.getData();
					Long sessionid = data.getLong("sessionid");
					String mname = data.getString("mname");
					String evename = data.getString("evename");
					byte[] rawagv = data.getByteArray("agv");
					GTApp.this.JniEvent(sessionid, mname, evename, rawagv);
					break;
				}
			case JAVA_EVE:
				{
					Bundle data = msg.getData();
					String mname = data.getString("mname");
					String evename = data.getString("evename");
					Bundle agv = data.getBundle("agv");
					GTApp.this.JavaEvent(mname, evename, agv);
					break;
				}
			default:
				break;
			}
		}
	};
	/**
	 * Callable from any thread. It only posts the message, so JniEvent runs later on the handler
	 * thread rather than inside this call.
	 */
	public static void Event2NativeModule(long sessionid,String mname,String evename,byte[] agv)
	{
		Bundle data = new Bundle();
		data.putLong("sessionid", sessionid);
		data.putString("mname", mname);
		data.putString("evename", evename);
		data.putByteArray("agv", agv);
		Message msg = new Message();
		msg.setData(data);
		msg.what = JNI_EVE;
		GTApp.s_GTAPP.m_uiHandler.sendMessage(msg);
	}
	/**
	 * Java-side counterpart of Event2NativeModule; the JAVA_EVE code makes the handler call
	 * JavaEvent.
	 */
	public static void JaveEvent2NativeModule(String mname,String evename,Bundle agv)
	{
		Bundle data = new Bundle();
		data.putString("mname", mname);
		data.putString("evename", evename);
		data.putBundle("agv", agv);
		Message msg = new Message();
		msg.setData(data);
		msg.what = JAVA_EVE;
		GTApp.s_GTAPP.m_uiHandler.sendMessage(msg);
	}
	
	//获取设备名
	 public static String GetDeviceName() {
		    // Starts from the Bluetooth adapter name and tries Build.MANUFACTURER only when that
		    // name is null. Then MODEL, BRAND and DEVICE are tried in turn while the value is null
		    // or equals "unknown" ignoring case, and the result falls back to an empty string.
		    String name = null ;
		    
		    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    if(mBluetoothAdapter != null) {
		    	name = mBluetoothAdapter.getName();
		    }

		    if(name == null){
		    	name = android.os.Build.MANUFACTURER;
		    }
		    if(name == null || name.equalsIgnoreCase("unknown") == true){
		    	name = android.os.Build.MODEL;
		    }
		    if(name == null || name.equalsIgnoreCase("unknown") == true){
		    	name = android.os.Build.BRAND;
		    }
		    if(name == null || name.equalsIgnoreCase("unknown") == true){
		    	name = android.os.Build.DEVICE;
		    }
		    if(name == null || name.equalsIgnoreCase("unknown") == true){
		    	name = "";
		    }
		    return name;

		}
	 /**
	  * Returns a Boolean object that is true only when external storage is in the MEDIA_MOUNTED
	  * state.
	  */
	 public static Boolean isHasSDCard(){
		 return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	 }
	 //读取配置
	 protected static byte[] ReadDefCfg()
	 {
		 // Without mounted external storage no config is built and null is returned, so even the
		 // device name is not sent.
		 if(isHasSDCard() == false) return null;
		 
		 //平台数据
		 HashMap<String,Object> _Cfg = new HashMap<String,Object>();
		 _Cfg.put("deviceName",GetDeviceName());	

		//trace数据
		 String _traceFile = Environment.getExternalStorageDirectory().getPath();
		 if(_traceFile != null){
			 _traceFile += "/gteadev/trace.json";
				if(ComFunc.fileIsExists(_traceFile) == true){
			    	String filedata = ComFunc.readFileData(_traceFile);
			    	try {
						JSONTokener jsonParser = new JSONTokener(filedata);
						JSONObject rootobj = (JSONObject)jsonParser.nextValue();
						if(rootobj.has("host") && rootobj.has("port")){
							HashMap<String, Object> trace = new HashMap<String,Object>();
			    			trace.put("host",rootobj.getString("host"));
			    			trace.put("port", rootobj.getInt("port"));
			    			_Cfg.put("traceinfo", trace);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
		 }
		    
		 	// The configured IGTAppCfg may add or overwrite entries before the map is encoded.
		 	if(GTApp.getInstance().m_Cfg != null){
		 		GTApp.getInstance().m_Cfg.getPlatFormData(_Cfg);
		 	}
		 	
			ByteArray _ByArray = new ByteArray();
			GTP.encode(_Cfg, _ByArray);
			return _ByArray.cloneRawData();
	 }
	 
	 /**
	  * Encodes [mname, evename], or [mname, evename, agv] when agv is non-null, and hands it to
	  * native code synchronously on the calling thread.
	  */
	 public static void Event2Module(String mname,String evename,Object agv)
	 {
		ArrayList<Object> magv = new ArrayList<Object>();
		magv.add(mname);
		magv.add(evename);
		if(agv != null){
			magv.add(agv);
		}
		
		ByteArray barr = new ByteArray();
		GTP.encode(magv,barr);
		nativeJNIEvent2Module(barr.cloneRawData());
	 }
	 
	 /**
	  * The result frame is [sessionid, ok] plus agv when present; ok is 1 from JniCallRetOk and 0
	  * from JniCallRetErr.
	  */
	 private static void JniCallRet(Long sessionid,int ok,Object agv)
	 {
		 ArrayList<Object> magv = new ArrayList<Object>();
		 magv.add(sessionid);
		 magv.add(ok);
		 if(agv != null){
			 magv.add(agv);
		 }
		 ByteArray barr = new ByteArray();
		 GTP.encode(magv,barr);
		 nativeJNICallRet(barr.cloneRawData());
	 }
	 
	 /**
	  * Both runners need SetMainActivity to have set a non-null activity.
	  */
	 public void runOnGLThread(Runnable pRunnable)
	 {
		 this.m_MainActivity.runOnGLThread(pRunnable);
	 }
	 public void runOnUIThread(Runnable pRunnable)
	 {
		 this.m_MainActivity.runOnUiThread(pRunnable);
	 }
	 public static void JniCallRetOk(Long sessionid,Object agv)
	 {
		 JniCallRet(sessionid,1,agv);
	 }
	 /**
	  * The error payload is [errflag, errmsg] plus agv when given, sent with ok 0. For example,
	  * GetClipboard with no clip sends [sessionid, 0, [2, message]].
	  */
	 public static void JniCallRetErr(Long sessionid,int errflag,String errmsg,Object agv)
	 {
		 ArrayList<Object> magv = new ArrayList<Object>();
		 magv.add(errflag);
		 magv.add(errmsg);
		 if(agv != null){
			 magv.add(agv);
		 }
		 JniCallRet(sessionid,0,magv);
		 
	 }
	 
	 /**
	  * Sends [sessionid] plus agv; GTEveListener passes a listener's callbackid as the sessionid
	  * here.
	  */
	 public static void JniCallBack(Long sessionid,Object agv)
	 {
		 ArrayList<Object> magv = new ArrayList<Object>();
		 magv.add(sessionid);
		 if(agv != null){
			 magv.add(agv);
		 }
		 ByteArray barr = new ByteArray();
		 GTP.encode(magv,barr);
		 nativeJNICallBack(barr.cloneRawData());
	 }
	 
	 /**
	  * A null value leaves the "value" key out of the map instead of encoding null.
	  */
	 public static void SetLuaValue(String fullname,Object value)
	 {
		 Map<String,Object> magv = new HashMap<String,Object>();
		 magv.put("fullname", fullname);
		 if(value != null){
			 magv.put("value", value);
		 }
		 ByteArray barr = new ByteArray();
		 GTP.encode(magv,barr);
		 nativeJNISetLuaValue(barr.cloneRawData());
	 }
	 
	 //########################## 以下是脚本的native方法 ###########
	 private static native void nativeJNIEvent2Module(byte[] barr);
	 /**
	  * Each native receiver takes one GTP-encoded byte array built by the methods above.
	  */
	 private static native void nativeJNICallRet(byte[] barr);
	 private static native void nativeJNICallBack(byte[] barr);
	 private static native void nativeJNISetLuaValue(byte[] barr);
    
}

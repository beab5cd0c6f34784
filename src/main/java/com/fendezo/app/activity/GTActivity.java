/*
 * Hosts the cocos2d-x engine and acts as the "Main" module of the GTApp singleton, receiving named
 * JNI events in onJniEvent and answering those that carry a session id through GTApp.JniCallRetOk
 * or JniCallRetErr. Startup is staged: the first onCreate in a process adds the permission list
 * and creates the first plugin modules, then checks the package name and runs Start 50 ms later on
 * the UI thread. Start either calls InitGame at once or defers it to the permission result or the
 * settings dialog, and the static s_bInitGame flag keeps those deferred paths from running it
 * twice. Location requests park their session id in the static lbsSessionId until a location
 * callback answers it once.
 */
package com.fendezo.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.fendezo.app.plugin.GTSensor;
import com.fendezo.app.plugin.H5Game;
import com.fendezo.app.plugin.LocalNotification;
import com.fendezo.app.plugin.PhoneContacts;
import com.fendezo.app.plugin.SystemInfo;
import com.fendezo.app.plugin.acc.QQ;
import com.fendezo.app.plugin.acc.WeChat;
import com.fendezo.app.plugin.audio.Talking;
import com.fendezo.net.NetWorkStatus;
import com.fendezo.tools.AuthorityDialog;
import com.fendezo.tools.SysTools;
import com.evtalix.h5qp.MainActivity;
import com.tencent.tauth.Tencent;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * @ClassName:GTActivity
 */
public class GTActivity extends Cocos2dxActivity implements IGTModule, SensorEventListener {
    private static final String TAG = GTActivity.class.getSimpleName();


    static long exitTime = 0;
    /**
     * Static, so it outlives this activity instance: a second onCreate in the same process skips
     * the one-time permission, module and timer setup.
     */
    static boolean s_bInited = false;    //初始化引擎标志
    /**
     * Set at the very start of InitGame; the permission callback and both dialog buttons test it
     * so that they only start the game if it has not been started already.
     */
    static boolean s_bInitGame = false;
    private static GTApp m_App = GTApp.getInstance();
    private static WeChat m_WeChat;
    private static QQ m_QQ;

    private static Vibrator m_Vibrator;
    private static H5Game m_H5Game;
    private static SystemInfo m_SystemInfo;
    private static LocalNotification m_LocalNotification;
    private static Talking m_Talking;
    private static GTSensor m_GTSensor;
    private static PhoneContacts m_PhoneContacts;
    private static NetWorkStatus m_NetWorkStatus;

    /**
     * Filled once inside the s_bInited block of onCreate, then checked by Start; being static, it
     * is not refilled when the activity is recreated.
     */
    public static ArrayList<String> m_szPermissions = new ArrayList<>();

    /**
     * Session id of the GetLocation request still waiting for an answer, 0 meaning none; a new
     * request overwrites it, and the listeners reset it to 0 after replying.
     */
    private static long lbsSessionId = 0;
    private static LocationManager locationManager;
    /**
     * Shared result map that both location listeners overwrite with longitude, latitude and
     * altitude and then hand to JniCallRetOk.
     */
    private Map<String, Object> m_szLocation = new HashMap<>();
    public LocationClient mLocationClient = null;
    private BaiduLocationListener baiduListener = new BaiduLocationListener();

    private Sensor gyroscopeSensor;
    private static SensorManager sensorManager;





    /**
     * 生命周期开始
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Keeps the display on for this window; onResume and onPause also toggle setKeepScreenOn
        // as the activity gains and loses focus.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stored in a static field so that GetLocationEnabled can ask which providers are switched
        // on.
        locationManager = ((LocationManager) GTActivity.this.getSystemService(Context.LOCATION_SERVICE));
        mLocationClient = new LocationClient(getApplicationContext());
        // The listener is registered here, before any start() call, so results of GetLocationByNet
        // reach BaiduLocationListener.
        mLocationClient.registerLocationListener(baiduListener);

        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices that have no gyroscope.
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        m_App.SetMainActivity(this);
        // Registering under the name "Main" and setting the main activity must come before the
        // setup below, because the handlers reach the activity through GTApp.getMainActivity.
        m_App.RegModule("Main", this);

        if (s_bInited == false) {
            m_szPermissions.add(Manifest.permission.INTERNET);
            m_szPermissions.add(Manifest.permission.READ_PHONE_STATE);
            m_szPermissions.add(Manifest.permission.RECORD_AUDIO);
            m_szPermissions.add(Manifest.permission.VIBRATE);
            m_szPermissions.add(Manifest.permission.WAKE_LOCK);
            m_szPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            m_szPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Tells the Splash module to show its icon before the plugin modules are created and
            // before the delayed Start.
            GTApp.Event2Module("Splash", "ShowIcon", null);

            //微信、本地通知、h5调用游戏
            InitModule();

            TimerTask tasks = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's background thread, so Start is posted
                    // back to the UI thread, where permission requests and dialogs must run.
                    GTActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Start();
                        }
                    });
                }
            };
            // On a mismatch CheckPackageName has already called ExitApp, and the timer is never
            // scheduled.
            if (CheckPackageName()) {
                Timer timer = new Timer();
                timer.schedule(tasks, 50);
            }
            s_bInited = true;
            //传递启动参数给lua
            if (SysTools.getSchemeData() != null) {
                // Launch scheme data goes straight into the Lua config here, while a relaunch
                // through onNewIntent sends it as an event instead.
                GTApp.SetLuaValue("gtapp.runtime.cfg.scheme", SysTools.getSchemeData());
            }
        }


    }

    /**
     * newintent后处理
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");

        // Stores the new intent on the main activity before the scheme data is queried below.
        GTApp.getInstance().getMainActivity().setIntent(intent);

        if(SysTools.getSchemeData() != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("query", SysTools.getSchemeData());
            // Passes the query to the MainApp module as a "SetSchemeData" event with a single
            // "query" key.
            GTApp.Event2Module("MainApp", "SetSchemeData", map);
        }
        super.onNewIntent(intent);
    }

    /**
     * 加载库
     */
    @Override
    protected void onLoadNativeLibraries() {
        try {
            // The kernel library is loaded before super loads the engine's own native libraries.
            System.loadLibrary("gtea_kernel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onLoadNativeLibraries();
    }


    /**
     * 检查包名
     *
     * @return
     */
    protected boolean CheckPackageName() {
        String pkName = this.getPackageName();
        // Compares the runtime package name with an app meta-data value; if that entry is absent,
        // equals(null) returns false and the app exits.
        String currPkName = (String) SysTools.getAppMetaData("com.fendezo.appinfo.currname");
        boolean bRet = true;
        if (pkName.equals(currPkName) != true) {
            ExitApp();
            bRet = false;
        }
        return bRet;
    }

    protected void Start() {
        // checkPermissions returns only the permissions still missing, so an empty list means
        // every listed one is granted and the game starts at once; otherwise the answer arrives
        // later in onRequestPermissionsResult.
        ArrayList<String> szRequestPermission = SysTools.checkPermissions(m_szPermissions, this);
        if (szRequestPermission.size() == 0) {
            InitGame();
        } else {
            SysTools.requestPermissions(szRequestPermission, null);
        }
    }

    /**
     * Each module is created only while its static field is null, so a recreated activity reuses
     * the existing instances; QQ receives this activity, while WeChat receives the application
     * context.
     */
    protected void InitModule() {
        if( m_WeChat == null) {
            m_WeChat = new WeChat(getApplicationContext());
        }
        if (m_LocalNotification == null) {
            m_LocalNotification = new LocalNotification();
        }
        if(m_H5Game == null) {
            m_H5Game = new H5Game();
        }
        if (m_QQ == null) {
            m_QQ = new QQ(this);
        }
    }



    /**
     * 权限回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean bRet = false;

        // Any entry that is not granted sets bRet. For example, results of GRANTED and DENIED lead
        // to the authority dialog, while an empty array, as on a cancelled request, leads straight
        // to InitGame.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                bRet = true;
            }
        }
        if (bRet) {
            // Both dialog buttons go on to InitGame, so a refusal does not stop startup; it only
            // offers the app settings page.
            ShowDialog("authority");
        }else {
            if ( !s_bInitGame) {
                InitGame();
            }
        }
    }


    /**
     * 显示弹窗
     *
     * @param type
     */
    private void ShowDialog(String type) {
        Intent intent = null;
        String szMsg = null;
        // Only "location" (system location settings) and "authority" (this app's details page) set
        // an intent and a message.
        if (type.equals("location")) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            szMsg = "请打开位置功能，我们保证您的隐私和数据安全，仅作为用户正常游戏之用。 \n请到设置里打开。";
        } else if (type.equals("authority")) {
            Uri packageURI = Uri.fromParts("package", GTApp.getInstance().getMainActivity().getPackageName(), null);
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            szMsg = "请同意游戏所需权限，我们保证您的隐私和数据安全，仅作为用户作弊防护和正常游戏之用。 \n请到设置里打开。";
        }
        // Copied into a final local so the anonymous button listener can capture it.
        final Intent settingsIntent = intent;
        final AuthorityDialog authorityDialog = new AuthorityDialog(this);
        // The dialog cannot be cancelled, so the user must press one of its two buttons; each of
        // them dismisses it and starts the game if needed.
        authorityDialog.setCancelable(false);
        authorityDialog.setTitle("提示");
        authorityDialog.setMessage(szMsg);
        authorityDialog.setNoOnclickListener("取消", new AuthorityDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                authorityDialog.dismiss();
                if ( !s_bInitGame) {
                    InitGame();
                }
            }
        });

        authorityDialog.setYesOnclickListener("设置", new AuthorityDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                authorityDialog.dismiss();
                //跳转到系统应用设置，让用户授权
                GTApp.getInstance().getMainActivity().startActivity(settingsIntent);
                if ( !s_bInitGame) {
                    InitGame();
                }
            }
        });
        authorityDialog.show();
    }



    /**
     * 初始化引擎
     */
    protected void InitGame() {

        // Set before anything else, so any permission or dialog callback that arrives during
        // initialization sees the game as already started.
        s_bInitGame = true;
        OnInitGame();
        ArrayList< String> param = new ArrayList<>();
        param.add("fcworks");
        // Sends the pak password to the CApp module as a one-element list before the splash is
        // finished.
        GTApp.Event2Module("CApp", "SetPakPWD", param);
        TimerTask tasks = new TimerTask() {
            @Override
            public void run() {
                GTApp.Event2Module("Splash", "Completed", null);
            }
        };
        Timer timer = new Timer();
        // Splash "Completed" fires 1000 ms later from the Timer thread, not from the UI thread.
        timer.schedule(tasks, 1000);
    }


    /**
     * Creates the second group of plugin modules only after the permission stage; the vibration
     * events in onJniEvent use the m_Vibrator obtained here.
     */
    protected void OnInitGame() {
        if(m_Vibrator == null) {
            m_Vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if(m_SystemInfo == null) {
            m_SystemInfo = new SystemInfo();
        }
        if (m_Talking == null) {
            m_Talking = new Talking();
        }
        if (m_GTSensor == null) {
            m_GTSensor = new GTSensor();
        }
        if (m_PhoneContacts == null) {
            m_PhoneContacts = new PhoneContacts();
        }
        if (m_NetWorkStatus == null) {
            m_NetWorkStatus = new NetWorkStatus(getApplicationContext());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key press goes to the MainApp module, and returning true stops the default
        // handling that would finish the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK &&event.getAction() == KeyEvent.ACTION_DOWN)
        { //返回键事件处理
            GTApp.Event2Module("MainApp", "OnSystemKeyBackDown", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // The release of the back key is forwarded the same way, as a separate "OnSystemKeyBackUp"
        // event.
        if(keyCode == KeyEvent.KEYCODE_BACK &&event.getAction() == KeyEvent.ACTION_UP)
        { //返回键事件处理
            GTApp.Event2Module("MainApp", "OnSystemKeyBackUp", null);
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        setKeepScreenOn(true);

        // GTApp is resumed only after the engine's own onResume has run.
        GTApp.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Turns keep-screen-on off before the engine pauses; GTApp is paused afterwards.
        setKeepScreenOn(false);
        super.onPause();
        GTApp.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        GTApp.getInstance().onDestroy();
        // The "Main" registration is removed before super.onDestroy, so no later event reaches the
        // destroyed activity.
        m_App.UnRegModule("Main");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }




    /**
     * Always returns true.
     */
    public boolean onAppExit() {
        return true;
    }




    /**
     * 处理QQ回调与H5游戏返回
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //QQ SDK 请求码
        if (requestCode == 11101 || requestCode == 10102) {
            // Hands the QQ result to the Tencent SDK together with the QQ module's login listener.
            Tencent.onActivityResultData(requestCode, resultCode, data, m_QQ.loginListener);
        } else if (requestCode == MainActivity.WarTigerReq) {
            Map<Object, Object> param = new HashMap<Object, Object>();
            // Returning from the H5 game activity tells MainApp to leave H5 mode and CApp to
            // resume audio, with an empty map as parameters.
            GTApp.Event2Module("MainApp", "ExitH5Game", param);
            GTApp.Event2Module("CApp", "ResumeAudio", param);
        }

        // super runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 事件处理
     *
     * @param sessionid
     * @param evename
     * @param params
     */
    @Override
    public void onJniEvent(Long sessionid, String evename, Map<String, Object> params) {
        // Dispatches by event name. Unknown names are ignored without a reply, and only the
        // handlers given sessionid send one.
        if (evename.equals("PopDownAPK")) {
            PopDownAPK(params);
        } else if (evename.equals("StartShock")) {
            Object obj = params.get("time");
            // Only an Integer duration in milliseconds is acted on; any other type is ignored
            // silently.
            if (obj instanceof Integer ) {
                Integer time = (Integer) obj;
                m_Vibrator.vibrate(time);
            }
        } else if (evename.equals("StartShockEx")) {
            Shock(params);
        } else if (evename.equals("StopShock")) {
            m_Vibrator.cancel();
        } else if (evename.equals("GetLocation")) {
            // No reply is sent here; the answer comes later from BaiduLocationListener, or an
            // error is sent at once if permission is missing.
            GetLocationByNet(sessionid);
        } else if (evename.equals("SetTDEvent")) {
            SetTDEvent(params);
        } else if (evename.equals("ExitApp")) {
            ExitApp();
        } else if (evename.equals("SetClipboard")) {
            SetClipboard(sessionid, params);
        } else if (evename.equals("GetClipboard")) {
            GetClipboard(sessionid, params);
        }  else if (evename.equals("SaveImage")) {
            SaveImage(sessionid, params);
        } else if (evename.equals("LbsEnabled")) {
            GetLocationEnabled(sessionid);
        } else if (evename.equals("RestartApp")) {
            RestartApp();
        }
    }

    @Override
    public void onJavaEvent(String s, Bundle bundle) {

    }

    @Override
    public void onAppResume() {

    }

    @Override
    public void onAppPause() {

    }

    @Override
    public void onAppDestroy() {

    }

    /**
     * 弹出apk下载框
     *
     * @param params
     */
    protected void PopDownAPK(Map<String, Object> params) {
        // The dialog cannot be cancelled and has only the download button, so the only way on is
        // to open the URL and exit the app.
        String igame_url = (String) params.get("url");
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("更新提示")
                .setItems(new String[]{"发现新版本，请下载安装后进入游戏"}, null)
                .setNegativeButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OpenURL(igame_url);
                        GTApp.getInstance().ExitApp();
                    }
                })
                .show();
    }


    protected void OpenURL(String url) {
        // Opens the URL with ACTION_VIEW, leaving the system to choose the activity that shows it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    protected void Shock(Map<String, Object> params) {
        Object time = params.get("time");
        // An Integer gives a single vibration of that many ms. A list is an on/off pattern in ms,
        // starting with a wait: for example, time [0, 200, 100, 200] with repeat -1 buzzes 200 ms
        // twice with a 100 ms pause and does not loop.
        if (time instanceof Integer) {
            m_Vibrator.vibrate((Integer) time);
        } else if (time instanceof ArrayList) {
            Integer repeat = (Integer) params.get("repeat");
            ArrayList<Object> tlist = (ArrayList<Object>) time;
            long[] tim = new long[tlist.size()];
            for (int i = 0; i < tlist.size(); i++) {
                // Each list element is cast to Integer and widened to long for the vibrate API.
                tim[i] = (Integer) tlist.get(i);
            }
            // repeat is unboxed here, so a missing "repeat" throws a NullPointerException.
            m_Vibrator.vibrate(tim, repeat);
        }
    }

    protected void SetTDEvent(Map<String, Object> params) {
        String eventId = (String) params.get("eventid");
        Map<String, Object> eventData = (Map<String, Object>) params.get("eventdata");
        // Forwards the event id and its data map to TalkingData analytics unchanged.
        TalkingDataGA.onEvent(eventId, eventData);
    }

    public void ExitApp() {
        // Marks the app as exiting, finishes the main activity and clears the module registry,
        // then System.exit ends the process, so all static state starts fresh on the next launch.
        GTApp.getInstance().SetExit(true);
        if (GTApp.getInstance().getMainActivity() != null) {
            GTApp.getInstance().getMainActivity().finish();
            GTApp.getInstance().SetMainActivity(null);
        }
        GTApp.getInstance().ClearModule();
        System.exit(0);
    }

    public void RestartApp() {
        Intent intent = null;
        // A non-empty package name leads to an explicit intent for the current main activity
        // class, with NEW_TASK because it is started from outside an activity; otherwise the
        // package's launch intent is used.
        if (GTApp.getInstance().getMainActivity().getPackageName() != null &&
                GTApp.getInstance().getMainActivity().getPackageName().length() > 0) {
            intent = new Intent();
            intent.setComponent(new ComponentName(GTApp.getInstance().getApplication().getBaseContext().getPackageName(),
                    GTApp.getInstance().getMainActivity().getClass().getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = GTApp.getInstance().getApplication().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(GTApp.getInstance().getApplication().getBaseContext().getPackageName());
        }
        PendingIntent restartIntent = PendingIntent.getActivity(GTApp.getInstance().getApplication().getApplicationContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) GTApp.getInstance().getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system AlarmManager, so it still fires after ExitApp below has
        // ended this process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, restartIntent); // 200ms后重启应用
        ExitApp();
    }

    /**
     *  设置剪切板
     * @param sessionid
     * @param params
     */
    public void SetClipboard(Long sessionid, Map<String,Object> params) {
        // Error codes: 0 for a system older than HONEYCOMB, 1 for no main activity, 2 for an
        // unsupported type.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            GTApp.JniCallRetErr(sessionid, 0, "操作系统不支持剪贴板", null);
        }
        else if(GTApp.getInstance().getMainActivity() == null) {
            GTApp.JniCallRetErr(sessionid, 1, "app状态错误", null);
        }
        else {
            String datatype = (String) params.get("type");
            if (datatype == null || datatype.length() == 0) {
                // A missing or empty type defaults to "text", a missing value becomes "" and a
                // missing label becomes "text"; any other type, such as "image", leaves clipData
                // null and returns code 2.
                datatype = "text";
            }
            ClipData clipData = null;
            if ("text".equals(datatype)) {
                String text = (String) params.get("value");
                String label = (String) params.get("label");
                if (text == null) {
                    text = "";
                }
                if (label == null) {
                    label = "text";
                }
                clipData = ClipData.newPlainText(label, text);
            }
            if (clipData != null) {
                ClipboardManager cm = (ClipboardManager) GTApp.getInstance().getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(clipData);
                GTApp.JniCallRetOk(sessionid, null);
            }
            else {
                GTApp.JniCallRetErr(sessionid, 2, "不支持的数据类型", null);
            }
        }
    }

    /**
     * 获取剪切板
     * @param sessionid
     * @param params
     */
    public void GetClipboard(Long sessionid, Map<String,Object> params) {
        // Error codes: 0 for an old system, 1 for no main activity, 2 for an empty clipboard, 3
        // for a null clip, 4 for a non-plain-text clip.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            GTApp.JniCallRetErr(sessionid, 0, "操作系统不支持剪贴板", null);
        }
        else if(GTApp.getInstance().getMainActivity() == null) {
            GTApp.JniCallRetErr(sessionid, 1, "app状态错误", null);
        }
        else {
            ClipboardManager cm = (ClipboardManager)GTApp.getInstance().getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if(!cm.hasPrimaryClip()) {
                GTApp.JniCallRetErr(sessionid, 2, "无数据", null);
            }
            else {
                // Gets the ClipData from the Clipboard
                ClipData clipData = cm.getPrimaryClip();
                if(clipData == null) {
                    GTApp.JniCallRetErr(sessionid, 3, "无数据", null);
                }
                else {
                    // Gets the clipboard data from the clip
                    Map<String,Object> retparams = null;
                    // Reads only the first item and the first MIME type of the clip, so a clip
                    // whose first type is text/html gets code 4.
                    ClipData.Item item = clipData.getItemAt(0);
                    String mimetype = clipData.getDescription().getMimeType(0);
                    if (mimetype.equals(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // Gets the clipboard as text.
                        retparams = new HashMap<String,Object>();
                        retparams.put("type","text");
                        // getText returns a CharSequence, which is put into the result map
                        // unconverted.
                        retparams.put("value",item.getText());
                    }
                    if(retparams == null) {
                        GTApp.JniCallRetErr(sessionid, 4, "不支持的数据类型", null);
                    } else {
                        GTApp.JniCallRetOk(sessionid, retparams);
                    }
                }
            }
        }
    }

    /**
     * Error codes: 1 when "img" is missing, 2 when the image can't be loaded, 3 when write
     * permission is missing (the settings dialog is shown too), 4 when every way of saving fails.
     */
    protected void SaveImage(Long sessionId, Map<String, Object> params) {
        String path = (String) params.get("img");
        if(path == null) {
            GTApp.JniCallRetErr(sessionId, 1, "参数不足", null);
            return;
        }
        Bitmap bmp = SysTools.getImageFromFile(path);
        if (bmp == null) {
            GTApp.JniCallRetErr(sessionId, 2, "图片不存在", null);
            return;
        }
        if (!SysTools.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            GTApp.JniCallRetErr(sessionId, 3, "读写文件权限尚未开启", null);
            ShowDialog("authority");
            return;
        }

        String savedPath = null;
        Uri imageUri = null;
        // The first attempt inserts the bitmap into MediaStore with empty title and description;
        // null means the insert failed, and the fallbacks below are tried in order.
        String filepath = MediaStore.Images.Media.insertImage(GTApp.getInstance().getMainActivity().getContentResolver(), bmp, "", "");
        if (filepath == null) {  //插入失败时修复媒体目录后重试，仍失败则直接写文件
            if(SysTools.fixMediaDir()) {
                filepath = MediaStore.Images.Media.insertImage(GTApp.getInstance().getMainActivity().getContentResolver(), bmp, "", "");
                if(filepath == null) {
                    savedPath = _saveImage(bmp);
                }
                else {
                    imageUri = Uri.parse(filepath);
                }
            }
            else {
                savedPath = _saveImage(bmp);
            }
        }
        else {
            imageUri = Uri.parse(filepath);
        }
        if (savedPath == null && imageUri == null) {
            GTApp.JniCallRetErr(sessionId, 4, "图片保存失败", null);
            return;
        }

        // savedPath is set only when the fallback file was written. Otherwise the real file path is
        // resolved from the MediaStore URI, so the scanner can be given a file path.
        if(savedPath == null) {
            savedPath = SysTools.getFilePathByUri(imageUri);
        }
        // Scanning makes the file visible to gallery apps; the completion callback does nothing.
        MediaScannerConnection.scanFile(this, new String[]{savedPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
        // Success is reported once the image is stored; no scan result is waited for.
        GTApp.JniCallRetOk(sessionId, null);
    }

    private String _saveImage(Bitmap bitmap){
        String path = null;

        // Writing needs mounted external storage; otherwise null is returned and SaveImage reports
        // code 4 if no other path succeeded.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.e("young", "无法读写");
            return path;
        }
        // A random UUID file name avoids overwriting earlier images in DCIM/Camera.
        String appName = UUID.randomUUID().toString();
        path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" +appName+".jpg";
        try (FileOutputStream fos = new FileOutputStream(new File(path))) {
            // Quality 100 gives the largest JPEG. The stream is always closed, and any exception
            // returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }


    //--------------------------------------------------------------------

    private void GetLocationEnabled(Long sessionId) {
        // Location counts as enabled when either the GPS or the network provider is on.
        final boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean enabled = false;
        if (gps || network) enabled = true;
        Map<Object, Object> param = new HashMap<Object, Object>();
        // Success also needs the fine-location permission. For example, GPS off and network on but
        // permission denied gives error 1 plus the app settings dialog, while both providers off
        // gives the location settings dialog.
        if(enabled && SysTools.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            GTApp.JniCallRetOk(sessionId, param);
        }else {
            GTApp.JniCallRetErr(sessionId, 1, "位置不可用", param);

            if (!enabled){
                ShowDialog("location");
            }else {
                ShowDialog("authority");
            }
        }
    }

    /**
     * 通过百度定位获取经纬度
     */
    private void GetLocationByNet(Long sessionId) {
        // Without a main activity the request is dropped and no reply is ever sent.
        Activity aty = GTApp.getInstance().getMainActivity();
        if( aty != null ) {
            if (SysTools.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The id is stored before start() so the listener can find it when the first
                // location arrives.
                lbsSessionId = sessionId;
                mLocationClient.start();
            } else {
                GTApp.JniCallRetErr(sessionId, 1, "位置权限未开启", null);
            }
        }
    }

    private void startUpdateGyro(){
        // Registers this activity for gyroscope readings at the SENSOR_DELAY_GAME rate;
        // stopUpdateGyro unregisters it from every sensor at once.
        sensorManager.registerListener(this,gyroscopeSensor,SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopUpdateGyro(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] and values[1] are the rotation rates around the x and y axes in rad/s;
        // readings with a magnitude of 0.1 or less are passed over by the checks.
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
            float x = event.values[0];
            if(Math.abs(x) > 0.1)
            {

            }
            float y = event.values[1];
            if(Math.abs(y) > 0.1)
            {
            }
        }
    }

    /**
     * Each Baidu fix overwrites the shared map; only a pending request gets a reply, and clearing
     * lbsSessionId means later fixes don't answer it again.
     */
    public class BaiduLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            m_szLocation.put("longitude", location.getLongitude());
            m_szLocation.put("latitude", location.getLatitude());
            m_szLocation.put("altitude", location.getAltitude());

            //JavaCallRetOk 要在lbsSessionId = 0之前
            if (lbsSessionId != 0) {
                GTApp.JniCallRetOk(lbsSessionId, m_szLocation);
                lbsSessionId = 0;
            }
        }
    }

    /**
     * Same reply contract for Android LocationManager updates: a null location is ignored, and a
     * provider being disabled fails a pending request with code 2.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                m_szLocation.put("longitude", location.getLongitude());
                m_szLocation.put("latitude", location.getLatitude());
                m_szLocation.put("altitude", location.getAltitude());
                if( lbsSessionId != 0) {
                    GTApp.JniCallRetOk(lbsSessionId, m_szLocation);
                    lbsSessionId = 0;
                }
            }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {

            if( lbsSessionId != 0) {
                GTApp.JniCallRetErr(lbsSessionId, 2, "位置功能未开启", null);
                lbsSessionId = 0;
            }
        }
    };


}

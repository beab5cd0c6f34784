/*
 * Launch activity for a web-based game: it shows a chain of splash images, then a local loading
 * page, puts the bundled "release" files into internal storage and refreshes them through
 * downloads, and finally swaps in an X5 web view that runs the game page. Nearly all control
 * passes through the handler's message codes. Timers, worker threads and helper classes post these
 * codes, and a set of boolean phase flags (getConnection, downFilelist, update, download) decides
 * which step comes next, so the order in which flags are set and cleared matters. Both web views
 * expose a "leleBridge" object, so pages can query configuration, start game downloads, reach the
 * third-party SDK wrapper and close the activity. Results from that wrapper return to the game
 * page as JavaScript calls built by pluginCallback.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtalix.h5qp.gtea.net.DownLoadHandler;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.utils.WebViewJavaScriptFunction;
import com.evtalix.h5qp.utils.X5WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Stays null until initWebview runs, so every call that targets the game page first checks it
     * for null.
     */
    private X5WebView webView;
    private WebView sysWebView;
    private TextView textView;
    private ImageView imageView;
    private ImageView splashImageView;
    private CheckThread checkThread;
    private CopyAssets copyAssets;
    private Context context;
    private String loginInfo;
    /**
     * Asset names parsed from the "splash" meta-data; splashIndex points at the one currently
     * loaded into the splash view.
     */
    private String[] splashs;
    private int splashIndex = 0;

    /**
     * Root of the app's internal files directory; every path below is built from it in onCreate.
     */
    public String FilePath;
    public String DownloadPath;
    public String GamePath;
    public String CheckFile;
    public String verPath;
    public String listPath;

    /**
     * Download queue shared with helper classes; BackMainGame sends it a cancel message before the
     * activity closes.
     */
    public DownLoadQue dq;

    /**
     * Name of the game whose files are being downloaded; CopyAndDelete later writes it as a key
     * into the download config.
     */
    String game;

    /**
     * Each new instance replaces the static reference, so Instance() returns whichever activity
     * was constructed last.
     */
    public MainActivity() {
        m_MainActivity = this;
    }

    public static MainActivity Instance() {
        return m_MainActivity;
    }

    public String WxAppID;
    private String loginType;
    private String payType;
    private String shareType;

    private String TDAppID;
    private String TDChannel;

    /**
     * Kept as a plain Object because the meta-data value may be an Integer or a String;
     * getProvider handles both.
     */
    private Object provider;
    public String sdk;

    /**
     * Set to true in onCreate, so splashEnd takes the local copy-and-update path rather than
     * loading a remote URL straight away.
     */
    private boolean LocalPackage;
    private String updateUrl;
    public boolean NeedCopyUpdate;


    /**
     * Created only when the "sdk" meta-data is non-empty; lifecycle forwarding and the bridge
     * methods check it for null first.
     */
    public C3rdParty m3rdParty;

    private boolean isExit = false;
    /**
     * Becomes false once onStop has told the page it is hidden, so onResume sends the matching
     * "visible" call only once.
     */
    private boolean isActive = true;


    // 监听息屏和亮屏广播，通知页面可见性变化
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
                // 黑屏时通知页面不可见
                if (webView != null) {
                    // The page gets true when the screen turns off and false when it turns on, the
                    // same values onStop and onResume use.
                    webView.loadUrl("javascript:leleBridge.onVisibilityChange(true)");
                }
            }else if(Intent.ACTION_SCREEN_ON.equals(strAction)){
                // 亮屏时通知页面可见
                if (webView != null) {
                    webView.loadUrl("javascript:leleBridge.onVisibilityChange(false)");
                }
            }else if(Intent.ACTION_USER_PRESENT.equals(strAction)){
                // 解锁进入,
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before any view exists; its callbacks skip their work while
        // webView is still null.
        MyLog("onCreate");
        registerScreenActionReceiver();


        // The loading layout holds the splash image and the system web view; initWebview later
        // replaces it with the game layout.
        setContentView(getResId("update_layout", "layout"));

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,  //全屏显示
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕长亮

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        splashImageView = (ImageView) this.findViewById(getResId("splashImageView", "id"));
        // The value lists asset names separated by semicolons and read from the release/ asset
        // folder, e.g. "a.png;b.png" gives two entries, and entry 0 is loaded at once.
        String splash = (String)SysTools.GetMetaData("splash");
        if(splash != null && !splash.isEmpty())
        {
            splashs = splash.split(";");
            splashImageView.setImageBitmap(SysTools.getImage(SysTools.getImageFromAssetsFile("release/" + splashs[splashIndex])));
        }
        else
        {
            // An empty array tells splashEnd to skip the image chain and start initialization on
            // the first SPLASH_END.
            splashs = new String[0];
        }

        dq = new DownLoadQue();

        context = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras may be absent; loginInfo is later returned as-is to the page through
            // getLoginInfo.
            loginInfo = intent.getStringExtra("loginInfo");
            GameUrl = intent.getStringExtra("gameUrl");
        }

        // With x5init already true, checkX5Init goes straight to initWebview instead of polling
        // every 500 ms.
        x5init = true;
        // An empty updateUrl makes getUpdateUrl skip the HTTP POST and request the file list
        // directly.
        updateUrl = "";
        LocalPackage = true;
        NeedCopyUpdate = true;

        WxAppID = (String)SysTools.GetMetaData("wxappid");
        loginType = (String)SysTools.GetMetaData("logintype");

        payType = (String)SysTools.GetMetaData("paytype");

        shareType = (String)SysTools.GetMetaData("sharetype");

        TDAppID = (String)SysTools.GetMetaData("talkingdata");
        TDChannel = (String)SysTools.GetMetaData("talkingdatachannel");

        provider = SysTools.GetMetaData("provider");

        sdk = (String)SysTools.GetMetaData("sdk");

        if( sdk != null && !sdk.isEmpty())
        {
            m3rdParty = new C3rdParty(sdk, this, savedInstanceState);
        }

        FilePath = getFilesDir().getPath();

        // Marker inside the copied folder; when it is absent, splashEnd copies the bundled assets
        // before doing anything else.
        CheckFile = FilePath + "/release/copy.txt";
        // Downloads go to this cache folder first and CopyAndDelete moves them into GamePath, so a
        // failed transfer never touches the live files.
        DownloadPath = FilePath + "/Cache/release/";
        GamePath = FilePath + "/release/";
        verPath = FilePath + "/release/filelist.tdf.ver";
        listPath = FilePath + "/release/filelist.tdf";

        this.copyAssets = new CopyAssets(this, context, "release", FilePath);

        this.checkThread = new CheckThread(this, context);



        // isLocal marks that the copied files are present, which makes initWebview load index.html
        // from internal storage instead of from the APK assets.
        File file = new File(CheckFile);
        if(file.exists())
        {
            isLocal = true;
        }

        sysWebView = (WebView)findViewById(getResId("update_webview", "id"));
        sysWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        // Loading page from the APK assets; setSysWebViewJs later drives its setProgress and
        // setHintText functions.
        sysWebView.loadUrl("file:///android_asset/release/loading.html");
        WebSettings webSettings = sysWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The loading page gets the same "leleBridge" name as the game page, but it only offers
        // exit.
        sysWebView.addJavascriptInterface(new WebViewJavaScriptFunction(){
            @Override
            public void onJsFunctionCalled(String tag) {
            }

            @android.webkit.JavascriptInterface
            public void exit(){
                BackMainGame();
            }

        }, "leleBridge");

        // The first splash image stays up for 1500 ms, then SPLASH_END reaches the handler on the
        // UI thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = SPLASH_END;
                handler.sendMessage(msg);
            }
        };

        timer.schedule(task,1500);
    }

    /**
     * Looks resources up by name at runtime; getIdentifier returns 0 when the name is missing, and
     * the following view lookups depend on a real id.
     */
    public int getResId(String variableName, String resourcename) {
        return getResources().getIdentifier(variableName, resourcename,  getPackageName());
    }

    /**
     * Called once for each SPLASH_END. With three images, the chain waits 1500 + 1000 + 1000 =
     * 3500 ms before initialization starts.
     */
    private void splashEnd()
    {
        // Initialization starts only once the last image has had its turn, or at once when there
        // were no images.
        if(splashIndex == splashs.length - 1 || splashs.length == 0)
        {
            setSysWebViewJs("setHintText('正在初始化游戏...');");
            if (LocalPackage) {
                // No marker file yet: the bundled assets are copied first, and the copy step
                // drives the update check afterwards.
                if (!ComFunc.fileIsExists(CheckFile)) {

                    copyAssets.start();

                } else if (NeedCopyUpdate) {
                    setSysWebViewJs("setHintText('正在更新游戏资源...');");
                    getConnection = true;
                    checkThread.GetConnectionFile();
                } else {
                    // Without an update step, PROGRESS_LOAD goes straight to building the game web
                    // view.
                    Message msg = new Message();
                    msg.what = PROGRESS_LOAD;
                    handler.sendMessage(msg);
                }
            } else {
                // Remote mode: the loading page shows 100% and the game view follows after
                // LoadOK's one-second delay.
                setSysWebViewJs("setProgress(100);setHintText('即将进入游戏...');");
                LoadOK();
            }
        }
        else
        {
            // Moves to the next name before loading it, so splashIndex always matches the image
            // last loaded.
            splashIndex++;
            splashImageView.setImageBitmap(SysTools.getImage(SysTools.getImageFromAssetsFile("release/" + splashs[splashIndex])));

            Timer timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = SPLASH_END;
                    handler.sendMessage(msg);
                }
            };

            timer.schedule(task,1000);
        }
    }

    /**
     * With a non-empty updateUrl it posts to it and waits for POST_SUCCESS; otherwise it marks the
     * file-list phase and downloads the list directly.
     */
    private void getUpdateUrl() {

        if (NeedCopyUpdate && !updateUrl.isEmpty()) {
            Map<String, String> data = new HashMap<String, String>();
            HttpRequest hr = new HttpRequest(this);
            hr.ReadContentFromPost(updateUrl, data);
        } else {
            downFilelist = true;
            checkThread.GetFilelist();
        }
    }

    /**
     * Remote start page, taken from the launching intent and replaced by "update_url" from a
     * POST_SUCCESS reply.
     */
    public String GameUrl;

    // Handler 消息类型
    public static final int UPDATE_FINISH = 0;
    public static final int X5INIT_FINISH = 1;
    public static final int SET_PROGRESS = 3;
    /**
     * Codes are matched only by value in the handler switch, so each code must stay unique.
     */
    public static final int PROGRESS_LOAD = 2;
    public static final int SET_HINT_TEXT = 4;
    public static final int COPYASSETS_FINISH = 5;
    public static final int POST_SUCCESS = 6;
    public static final int DOWNLOAD_COMPLETED = 7;
    public static final int NEED_UPDATE_FILE = 8;
    public static final int CHECK_FILES_FINISH = 9;
    public static final int START_CHECK = 10;
    public static final int DOWNLOAD_FAILED = 11;
    public static final int COPY_FAILED = 12;
    public static final int GAME_READY = 13;
    public static final int SPLASH_END = 14;
    public static final int THIRD_PARTY_ERROR = 15;

    /**
     * Phase flags read by the handler. update means changed files are being fetched, download
     * means a page-requested game download, downFilelist means the file list is being fetched, and
     * getConnection means the connection file is being fetched.
     */
    boolean update = false;
    boolean download = false;
    boolean x5init = false;
    boolean downFilelist = false;
    boolean getConnection = false;

    /**
     * Time of the last game-download progress push; zero means nothing has been pushed yet.
     */
    long beginTime = 0;

    /**
     * Public, so other classes can switch initWebview to the copied files.
     */
    public boolean isLocal = false;

    /**
     * Runs a script in the loading page by loading a "javascript:" URL; it does nothing once
     * sysWebView is null.
     */
    void setSysWebViewJs(String function)
    {
        if(sysWebView != null)
        {
            sysWebView.loadUrl("javascript:" + function);
        }
    }

    /**
     * Same for the game page, and a no-op until initWebview has created webView.
     */
    public void setWebViewJs(String function)
    {
        if(webView != null)
        {
            webView.loadUrl("javascript:" + function);
        }
    }

    /**
     * The message is built on the caller's thread and sent from the timer thread one second later;
     * the handler then processes it on the UI thread.
     */
    void LoadOK()
    {
        Message msg = new Message();
        msg.what = PROGRESS_LOAD;
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.sendMessage(msg);
            }
        };
        timer.schedule(task,1000);
    }

    private void BackMainGame() {
        // The page's bridge calls this off the UI thread, and the web view may only be destroyed on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops queued downloads before the web view is destroyed and the activity
                // finishes, so none can report back to a closed page.
                Message msg = new Message();
                msg.what = DownLoadHandler.DOWN_CANCEL;
                dq.handleMessage(msg);
                if (webView != null) {
                    webView.destroy();
                }
                // The caller sees result code WarTigerResult (12).
                setResult(WarTigerResult);
                finish();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b;
            b = msg.getData();
            switch (msg.what) {
                case UPDATE_FINISH:
                    // A finished update of the copied files ends loading. A finished
                    // connection-file step instead moves on to the file list. Every flag is then
                    // cleared for the next phase.
                    if(isLocal && LocalPackage && update) {
                        MyLog("UPDATE_FINISH");
                        setSysWebViewJs("setProgress(100);setHintText('即将进入游戏...');");
                        LoadOK();
                    }
                    else if (getConnection) {
                        getUpdateUrl();
                    }

                    getConnection = false;
                    update = false;
                    download = false;
                    break;
                case X5INIT_FINISH:
                    x5init = true;
                    break;
                case SET_PROGRESS:
                    // Percent is floor(ok / (all + 2) * 100); for example ok = 5 and all = 8 gives
                    // floor(5 / 10 * 100) = 50.0, and the two extra units keep it below 100 until
                    // completion.
                    int ok = b.getInt("ok");
                    int all = b.getInt("all");

                    all += 2;
                    double percent = Math.floor(((double) ok) / ((double) all) * 100);
                    if (download) {
                        long nowTime = System.currentTimeMillis();
                        // Game-download progress goes to the page at most once every 500 ms, but
                        // the first report always passes because beginTime starts at zero.
                        if (beginTime != 0) {
                            if (nowTime - beginTime < 500) {
                                break;
                            }
                        }

                        beginTime = System.currentTimeMillis();

                        setWebViewJs("leleBridge.onDownloadGameProgress(" + percent + ")");
                    } else if (!downFilelist) {
                        setSysWebViewJs("setProgress(" + percent + ")");
                    }
                    break;
                case SET_HINT_TEXT:
                    // The text is placed inside single quotes without escaping, so callers must
                    // pass text without quotes.
                    String text = b.getString("text");
                    setSysWebViewJs("setHintText('" + text + "');");
                    break;
                case PROGRESS_LOAD:
                    checkX5Init();
                    break;
                case COPYASSETS_FINISH:
                    // Half a second after the bundled assets are copied, START_CHECK begins the
                    // update check.
                    Timer timer3 = new Timer();
                    TimerTask task3 = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = START_CHECK;
                            handler.sendMessage(msg);
                        }
                    };
                    timer3.schedule(task3, 500);
                    break;
                case POST_SUCCESS:
                    // The reply must be JSON with an "update_url" string. A missing key or invalid
                    // JSON throws and falls into the retry below.
                    String result = b.getString("result");
                    if (!result.isEmpty()) {
                        try {
                            JSONObject json = null;
                            json = new JSONObject(result);
                            GameUrl = json.getString("update_url");
                            downFilelist = true;
                            checkThread.GetFilelist();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 返回内容无效，同空结果一样重新获取
                            getUpdateUrl();
                        }
                    } else {
                        getUpdateUrl();
                    }
                    break;
                case DOWNLOAD_COMPLETED:
                    // The first download after getUpdateUrl is the file list: clearing
                    // downFilelist and setting update makes checkThread compare files. Any other
                    // completed download is moved from the cache into place.
                    if (downFilelist) {
                        downFilelist = false;
                        update = true;
                        checkThread.start();
                    } else {
                        CopyAndDelete();
                    }
                    if(download){
                        setWebViewJs("leleBridge.onDownloadGameProgress(100.0)");
                    }
                    break;
                case NEED_UPDATE_FILE:
                    // CheckThread posts the files that differ; they are queued here, and the
                    // download starts when CHECK_FILES_FINISH arrives.
                    ArrayList<String> downInfo = b.getStringArrayList("downInfo");
                    DownloadHelper.Instance().AddDown(downInfo);
                    break;
                case CHECK_FILES_FINISH:
                    // way "update" refreshes the bundled game, and "download" fetches another game
                    // whose name is kept for the config entry.
                    String way = b.getString("way");
                    if (way.equals("update"))
                        update = true;
                    else if (way.equals("download")) {
                        download = true;
                        game = b.getString("game");
                    }
                    DownloadHelper.Instance().StartDownload();
                    break;
                case START_CHECK:
                    // Resets the loading bar, then fetches the connection file that opens the
                    // update chain.
                    setSysWebViewJs("setProgress(0);setHintText('正在更新游戏资源...');");
                    getConnection = true;
                    checkThread.GetConnectionFile();
                    break;
                case DOWNLOAD_FAILED:
                    // Each failure retries the phase that failed: the file list, a fresh
                    // CheckThread for updates, the connection file, or the game download.
                    if (downFilelist) {
                        checkThread.GetFilelist();
                    } else if (update) {
                        setSysWebViewJs("setProgress(0);setHintText('下载游戏资源错误，正在重新更新游戏资源...');");
                        CheckThread check = new CheckThread(MainActivity.this,
                                context);
                        check.start();
                    } else if (getConnection) {
                        // A 404 on the connection file skips that step and continues with the
                        // update URL and file list; other codes fetch it again.
                        int respCode = b.getInt("respCode");
                        if (respCode == 404) {
                            getUpdateUrl();
                        } else {
                            checkThread.GetConnectionFile();
                        }
                    } else {
                        DownloadGame dgt = new DownloadGame(MainActivity.this, game);
                        dgt.start();
                    }
                    break;
                case COPY_FAILED:
                    // A failed cache move is retried when it came from a download; otherwise the
                    // bundled asset copy is started again.
                    if (update || download) {
                        CopyAndDelete();
                    } else {
                        CopyAssets cat = new CopyAssets(MainActivity.this,
                                context, "release", FilePath);
                        cat.start();
                    }
                    break;
                case GAME_READY:
                    // Fires when the page calls gameReady, hiding the overlay image and text from
                    // the game layout.
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                    break;
                case SPLASH_END:
                    // The splash view is hidden before splashEnd decides whether another image
                    // follows.
                    splashImageView.setVisibility(View.INVISIBLE);
                    splashEnd();
                    break;
                case THIRD_PARTY_ERROR:
                    // Carries the details that Call3rdError hands back to the page.
                    int callbackId = b.getInt("callbackId");
                    String channel = b.getString("channel");
                    String errMsg = b.getString("errMsg");

                    Call3rdError(callbackId, channel, errMsg);
                    break;
            }
        }
    };

    /**
     * Runs on its own thread because copying and deleting a whole folder would block the UI
     * thread; it reports back only through UPDATE_FINISH or COPY_FAILED.
     */
    private void CopyAndDelete() {
        new Thread() {
            @Override
            public void run() {
                boolean bCopy = ComFunc.copyFiles(FilePath + "/Cache/release/", FilePath + "/release/");
                if (bCopy) {
                    ComFunc.deleteFiles(FilePath + "/Cache/release");
                    // After a game download, the config JSON gets the game name set to 1, e.g. {}
                    // becomes {"g1":1}, which the page reads through getDownloadGameConfig.
                    if (download) {
                        // If the stored config is not valid JSON, the exception is caught, the
                        // entry is skipped, and UPDATE_FINISH is still sent.
                        String config = Config.Instance().GetConfig();
                        try
                        {
                            JSONObject js = new JSONObject(config);
                            js.put(game, 1);
                            String info = js.toString();
                            Config.Instance().SetConfig(info);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    Message msg = new Message();
                    msg.what = UPDATE_FINISH;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = COPY_FAILED;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Re-posts PROGRESS_LOAD every 500 ms until x5init is true, then builds the game view once.
     */
    private void checkX5Init() {
        MyLog("checkX5Init");
        if (x5init) {
            initWebview();
        } else {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = PROGRESS_LOAD;
                    handler.sendMessage(msg);
                }
            };
            timer.schedule(task, 500);
        }
    }

    void initWebview() {
        MyLog("initWebview");


        // Replaces the loading layout, so sysWebView's views are dropped and only the game
        // layout's views are looked up below.
        setContentView(getResId("x5webview_layout", "layout"));

        imageView = (ImageView) this
                .findViewById(getResId("imageView", "id"));
        textView = (TextView) this
                .findViewById(getResId("textView", "id"));
        imageView.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);

        webView = (X5WebView) findViewById(getResId("x5webview", "id"));

        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Not yet copied: the page loads from the APK assets. Copied: it loads from internal
        // storage. The remote GameUrl is used only when LocalPackage is false.
        if (!isLocal && LocalPackage) {
            webView.loadUrl("file:///android_asset/release/index.html");
        } else if (isLocal && LocalPackage){
            webView.loadUrl("file://" + FilePath + "/release/index.html");
        } else{
            webView.loadUrl(GameUrl);
        }

        webView.addJavascriptInterface(new WebViewJavaScriptFunction() {

            @Override
            public void onJsFunctionCalled(String tag) {

            }

            @android.webkit.JavascriptInterface
            public String getSupportedLoginType() {
                // An empty or missing setting is returned as the JSON text "[]", so the page
                // always receives an array string.
                return (loginType != null && !loginType.isEmpty()) ? loginType : "[]";
            }

            @android.webkit.JavascriptInterface
            public String getSupportedPayType() {
                return (payType != null && !payType.isEmpty()) ? payType : "[]";
            }

            @android.webkit.JavascriptInterface
            public String getSupportedShareType() {
                return (shareType != null && !shareType.isEmpty()) ? shareType : "[]";
            }

            // Fixed values that the page reads through the getters below.
            public String platform = "android";

            @android.webkit.JavascriptInterface
            public String getPlatform()
            {
                return platform;
            }

            public String version = "1.1";

            @android.webkit.JavascriptInterface
            public String getVersion()
            {
                return version;
            }

            @android.webkit.JavascriptInterface
            public String getProvider(){
                // Returns the provider as text whether the meta-data was an Integer or a String;
                // other types give null.
                String channel = null;

                if(provider != null && provider != ""){
                    if (provider instanceof Integer){
                        channel = String.valueOf((Integer)provider);
                    }
                    else if (provider instanceof String){
                        channel = (String)provider;
                    }
                }

                return channel;
            }

            @android.webkit.JavascriptInterface
            public String getSDK(){
                return sdk;
            }

            @android.webkit.JavascriptInterface
            public String getDownloadGameConfig(){
                return Config.Instance().GetConfig();
            }

            @android.webkit.JavascriptInterface
            public void downloadGame(String gameName){
                // Only one game download runs at a time; the flag is cleared when UPDATE_FINISH
                // resets the phase flags.
                if (!download){
                    download = true;

                    DownloadGame dg = new DownloadGame(MainActivity.this, gameName);
                    dg.CheckGame();
                    dg.start();
                }
            }

            @android.webkit.JavascriptInterface
            public void gameReady()
            {
                // Bridge calls arrive off the UI thread, so hiding views is handed to the handler.
                Message msg = new Message();
                msg.what = GAME_READY;
                handler.sendMessage(msg);
            }

            // WeChat平台的回调
            @android.webkit.JavascriptInterface
            public void WeChat(String evename, String agv) {
                SysTools.strJson2Map(agv);
            }

            @android.webkit.JavascriptInterface
            public void UnifiedLogin(String channel, String agv) {
                // Parses the JSON argument into a map and passes it to the SDK wrapper; without a
                // wrapper the call does nothing, and the same applies to each Unified method
                // below.
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Login(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedPay(String channel, String agv) {
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Pay(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedShare(String channel, String agv) {
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Share(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedLogout(String channel, String agv) {
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Logout(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedSendUserInfo(String channel, String agv) {

                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.SendUserInfo(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedSwitch(String channel, String agv) {
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Switch(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void UnifiedAction(String channel, String agv) {
                Map<String, Object> res = SysTools.strJson2Map(agv);
                if( m3rdParty != null) {
                    m3rdParty.Action(res);
                }
            }

            @android.webkit.JavascriptInterface
            public void printLog(String msg)
            {
                // Page logs appear under the "X5WebView" tag; empty messages are dropped.
                if(!msg.isEmpty())
                {
                    Log.d("X5WebView", msg);
                }
            }

            @android.webkit.JavascriptInterface
            public void exitApp(){
                // Closes this activity through the same path as exit.
                Hook();
            }

            @android.webkit.JavascriptInterface
            public void exit() {
                BackMainGame();
            }

            @android.webkit.JavascriptInterface
            public String getLoginInfo() {
                // Returns the launching intent's extra unchanged, which may be null.
                return loginInfo;
            }
        }, "leleBridge");
    }

    /**
     * Only screen-off and screen-on are in the filter, so the receiver's unlock branch receives
     * nothing.
     */
    private void registerScreenActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onStart() {
        MyLog("onStart");
        // Lifecycle events reach the SDK wrapper before the framework handler, and the same order
        // is kept in every callback below.
        if( m3rdParty != null)
        {
            m3rdParty.OnStart();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        MyLog("onPause");
        if( m3rdParty != null)
        {
            m3rdParty.OnPause();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        MyLog("onRestart");
        if( m3rdParty != null)
        {
            m3rdParty.OnRestart();
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        MyLog("onStop");

        // The page is told it is hidden only when the whole app has left the foreground, not when
        // another activity of this app covers this one.
        if (!isAppOnForeground()) {
            isActive = false;
            if (webView != null) {
                webView.loadUrl("javascript:leleBridge.onVisibilityChange(true)");
            }
        }

        if( m3rdParty != null)
        {
            m3rdParty.OnStop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        MyLog("onResume");

        // Sends "visible" only when onStop had sent "hidden", so ordinary resumes stay silent.
        if (!isActive) {
            isActive = true;
            if (webView != null) {
                webView.loadUrl("javascript:leleBridge.onVisibilityChange(false)");
            }
        }

        if( m3rdParty != null)
        {
            m3rdParty.OnResume();
        }

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog("onActivityResult");
        if( m3rdParty != null)
        {
            m3rdParty.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MyLog("onNewIntent");
        if( m3rdParty != null)
        {
            m3rdParty.onNewIntent(this, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        MyLog("onDestroy");
        if( m3rdParty != null)
        {
            m3rdParty.OnDestroy();
        }
        super.onDestroy();
    }

    // Application是否在前台
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        // The app counts as foreground when its own process, matched by package name, reports
        // IMPORTANCE_FOREGROUND; a null process list counts as background.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        MyLog("onBackPressed");
        // The SDK wrapper takes priority, then the page's onBackAction handler; the activity
        // closes only when neither exists yet.
        if( m3rdParty != null)
        {
            m3rdParty.OnBackPressed();
        }else if (webView != null) {
            webView.loadUrl("javascript:leleBridge.onBackAction()");
        } else {
            Hook();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MyLog("onKeyDown");
        // The back key is consumed here: onBackPressed runs first, then the wrapper's OnKeyDown,
        // and true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            if( m3rdParty != null)
            {
                m3rdParty.OnKeyDown();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Leaving through exitApp and leaving through exit follow one path, BackMainGame.
     */
    private void Hook() {
        BackMainGame();
    }

    /**
     * Any error during the configuration change is caught and logged so rotation cannot crash the
     * activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                /**
                 * 由竖屏切换为横屏
                 */
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                /**
                 * 由横屏切换为竖屏
                 */
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The new activity starts in a new task before the process is killed, so the app comes back
     * from a fresh process.
     */
    public void RestartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finishes and clears the static instance before exiting, so Instance() returns null until a
     * new activity is built.
     */
    public void ExitApp() {
        if (m_MainActivity != null) {
            m_MainActivity.finish();
            m_MainActivity = null;
        }

        System.exit(0);
    }

    // 回调C3rdParty
    public void Call3rdSuccess(int callbackId, String channel, JSONObject msg){
        // The success payload is {"bundleid": package name, "data": msg}, delivered to the page's
        // sendCallback.
        JSONObject agv = new JSONObject();

        try {
            agv.put("bundleid", getPackageName());
            agv.put("data", msg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String info = agv.toString();
        pluginCallback(callbackId, channel, info);

        // The callback id is reset after each success.
        m3rdParty.resetCallbackID();
    }

    public void Call3rdError(int callbackId, String channel, String msg){
        // The error payload is {"errorMsg": msg}.
        JSONObject agv = new JSONObject();

        try {
            agv.put("errorMsg", msg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String info = agv.toString();
        pluginCallback(callbackId, channel, info);

        // On error the id is reset only when the wrapper confirms it, so an error from another
        // call leaves the pending id in place.
        if(m3rdParty.checkErrorId(callbackId)){
            m3rdParty.resetCallbackID();
        }
    }

    public void on3rdAction(String channel, String action, String json)
    {
        // Calls onUnifiedAction with three arguments when there is JSON and with two when there is
        // none, so the page must accept both forms.
        if(json != null && !json.isEmpty()){
            setWebViewJs("leleBridge.onUnifiedAction('" + channel +"','" + action + "','" + escapeJsString(json) + "')");
        }
        else{
            setWebViewJs("leleBridge.onUnifiedAction('" + channel +"','" + action + "')");
        }
    }

    private void pluginCallback(int callbackId, String channel, String info) {
        // Only info is escaped; callbackId is a number, and channel is inserted between quotes
        // as-is.
        setWebViewJs("leleBridge.sendCallback(" + callbackId +",'" + channel + "','" + escapeJsString(info) + "')");
    }

    // 转义后放入单引号包裹的JS字符串
    private static String escapeJsString(String value) {
        // Null stays null, and the caller's concatenation then inserts the text "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added later are not doubled again; e.g.
        // it's becomes it\'s, and a line break becomes \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Set by the constructor and cleared only by ExitApp.
     */
    private static MainActivity m_MainActivity;

    public static int WarTigerReq = 11;
    /**
     * Result code that BackMainGame passes back to the activity that started this one.
     */
    public static int WarTigerResult = 12;

    public static String TAG = "H5qp";

    /**
     * Every lifecycle trace goes to logcat under the "H5qp" tag.
     */
    public static void MyLog(String msg) {
        Log.d(TAG, msg);
    }
}

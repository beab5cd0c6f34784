/*
 * Static helpers built on GTApp's application and main activity. They cover manifest meta-data and
 * version, the launch URI's query, runtime permission checks and requests, and image loading and
 * PNG encoding. They also cover media paths, resource ids by name, date formatting and
 * notification status. Lookups that fail are logged and return null or 0 instead of throwing.
 * Permission requests go through an activity with request code 1, so their results come back to
 * that activity's onRequestPermissionsResult carrying that code.
 */
package com.fendezo.tools;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import com.fendezo.app.GTApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 系统工具：meta-data、权限、图片、日期等
 */
public class SysTools {
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * 读取application的meta-data，不存在时返回null
     */
    public static Object getAppMetaData(String key) {
        Application app = GTApp.getInstance().getApplication();
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the manifest versionName, or null if the package lookup fails.
     */
    public static String getAppVer() {
        Application app = GTApp.getInstance().getApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getBundleID() {
        return GTApp.getInstance().getApplication().getPackageName();
    }

    /**
     * 主activity当前intent中data的query部分，没有data时返回null
     */
    public static String getSchemeData() {
        Activity activity = GTApp.getInstance().getMainActivity();
        if (activity == null) {
            return null;
        }
        Intent intent = activity.getIntent();
        Uri uri = intent == null ? null : intent.getData();
        return uri == null ? null : uri.getQuery();
    }

    /**
     * 返回尚未授予的权限
     */
    public static ArrayList<String> checkPermissions(ArrayList<String> permissions, Activity activity) {
        // Checks against this process's pid and uid. An empty input list gives an empty result.
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 通过activity向系统申请权限（activity为null时使用主activity），结果回到onRequestPermissionsResult
     */
    public static void requestPermissions(ArrayList<String> permissions, Activity activity) {
        if (activity == null) {
            activity = GTApp.getInstance().getMainActivity();
        }
        // Below API 23 permissions are granted at install time, so nothing is requested. When no
        // activity is available either, the call does nothing.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Checks through the Application context, so it needs no activity.
     */
    public static boolean checkPermission(String permission) {
        return GTApp.getInstance().getApplication().checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 读取图片文件，不存在或无法解码时返回null
     */
    public static Bitmap getImageFromFile(String path) {
        // decodeFile also returns null for a file it cannot decode.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 确保外部存储的DCIM/Camera目录存在
     */
    public static boolean fixMediaDir() {
        // The path is relative to the root of shared external storage. The result is false when
        // mkdirs fails and the folder still does not exist.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    /**
     * 媒体或文件uri对应的文件路径，未知时返回null
     */
    public static String getFilePathByUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI maps straight to its path. A content URI is looked up through the images DATA
        // column, and any other scheme gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = GTApp.getInstance().getApplication().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider lacks the column, and moveToFirst is
                // false for an empty result; both leave path null.
                if (idx >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(idx);
                }
                cursor.close();
            }
        }
        return path;
    }

    public static int getResId(String name, String type) {
        Application app = GTApp.getInstance().getApplication();
        // Looks the name up in the app's own package and returns 0 when no resource has that name
        // and type, e.g. name "imageView" with type "id".
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Uses the default locale and time zone. A new formatter is built on each call so that no
     * SimpleDateFormat, which is not thread-safe, is ever shared.
     */
    public static String getDateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * 按格式解析日期，无法解析时返回0
     */
    public static long getStringToDate(String date, String pattern) {
        // Only a leading match is needed, so trailing text after the date is ignored. A null date,
        // an unparsable date or a bad pattern all return 0.
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean isNotificationEnabled(Context context) {
        // Before API 24 there is no such query, so notifications are reported as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm.areNotificationsEnabled();
        }
        return true;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. With needRecycle set, the
        // caller must not use the bitmap afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}

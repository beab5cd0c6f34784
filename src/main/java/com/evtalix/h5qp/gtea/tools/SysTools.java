/*
 * Static helpers that read manifest meta-data, load asset images and stretch them to the screen,
 * and turn JSON text into nested Java maps and lists. They also decide whether a game file needs
 * downloading by comparing its MD5 and size. Every helper that needs a context takes it from
 * MainActivity.Instance(), so that activity must already exist. Failures are logged and become
 * null or an empty map instead of being thrown.
 */
package com.evtalix.h5qp.gtea.tools;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.evtalix.h5qp.MainActivity;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统工具：meta-data、图片、json、文件校验
 */
public class SysTools {

    /**
     * 读取application的meta-data，不存在时返回null
     */
    public static Object GetMetaData(String key) {
        MainActivity activity = MainActivity.Instance();
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从assets读取图片，不存在时返回null
     */
    public static Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        try {
            InputStream is = MainActivity.Instance().getAssets().open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * 按屏幕大小缩放图片
     */
    public static Bitmap getImage(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        DisplayMetrics dm = MainActivity.Instance().getResources().getDisplayMetrics();
        // Stretches to the full display size and ignores the source's aspect ratio: a 100x50
        // bitmap on a 1080x1920 screen becomes 1080x1920.
        return Bitmap.createScaledBitmap(bmp, dm.widthPixels, dm.heightPixels, true);
    }

    /**
     * json对象转map，对象转为map，数组转为list，格式错误时返回空map
     */
    public static Map<String, Object> strJson2Map(String json) {
        try {
            // Malformed text, and also a top-level JSON array, makes the JSONObject constructor
            // throw and yields an empty map.
            return json2Map(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<String, Object>();
    }

    private static Map<String, Object> json2Map(JSONObject obj) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, json2Value(obj.get(key)));
        }
        return map;
    }

    /**
     * Recurses through objects and arrays. JSONObject.NULL becomes Java null, and strings, numbers
     * and booleans pass through as org.json returns them.
     */
    private static Object json2Value(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return json2Map((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(json2Value(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * 已安装的文件和已下载的文件都与md5、大小不符时，需要下载
     */
    public static boolean checkDownloadFile(String path, String md5, String size) {
        MainActivity activity = MainActivity.Instance();
        // Short-circuits: when the installed copy under GamePath already matches, the downloaded
        // copy is never hashed. A download is needed only when neither copy matches.
        return !isSameFile(new File(activity.GamePath + path), md5, size)
                && !isSameFile(new File(activity.DownloadPath + path), md5, size);
    }

    private static boolean isSameFile(File file, String md5, String size) {
        // The size is compared as text, so it must be the plain decimal byte count: "1024" matches
        // but "01024" does not. The MD5 comparison ignores case, and the isFile test keeps a
        // missing path from being hashed.
        return file.isFile() && md5.equalsIgnoreCase(getFileMD5(file)) && size.equals(String.valueOf(getFileSize(file)));
    }

    public static String getFileMD5(File file) {
        return ComFunc.getFileMD5(file);
    }

    public static long getFileSize(File file) {
        return file.length();
    }
}

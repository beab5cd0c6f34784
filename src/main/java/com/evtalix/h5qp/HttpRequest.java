/*
 * Posts a string map as a URL-encoded UTF-8 form on a new background thread, and hands the
 * response body back to MainActivity's handler as a POST_SUCCESS message under the Bundle key
 * "result". If the request throws or the status is not 2xx, the empty string is sent instead. The
 * receiver therefore gets one message per call and must treat an empty result as failure.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 向更新地址post表单，结果以POST_SUCCESS发回MainActivity
 */
public class HttpRequest {
    private MainActivity mActivity;

    public HttpRequest(MainActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Returns at once. Each call starts its own thread, so the replies of concurrent calls arrive
     * in no fixed order.
     */
    public void ReadContentFromPost(final String url, final Map<String, String> data) {
        new Thread() {
            @Override
            public void run() {
                String result = "";
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        // '&' goes only between pairs, so an empty map posts an empty body. For
                        // example, {a:"1", b:"x y"} becomes a=1&b=x+y in the map's iteration
                        // order, because URLEncoder writes a space as '+'.
                        if (form.length() > 0) {
                            form.append("&");
                        }
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.flush();
                    out.close();
                    // Integer division keeps only 200–299 (204/100 is 2, 302/100 is 3). Any other
                    // status leaves result empty without reading the body.
                    if (conn.getResponseCode() / 100 == 2) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, len);
                        }
                        in.close();
                        result = bytes.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = MainActivity.POST_SUCCESS;
                Bundle b = new Bundle();
                b.putString("result", result);
                msg.setData(b);
                mActivity.handler.sendMessage(msg);
            }
        }.start();
    }
}

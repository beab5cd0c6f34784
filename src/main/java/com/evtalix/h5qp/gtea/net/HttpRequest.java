/*
 * Runs GET requests on new background threads and posts one Message to the given Handler:
 * EVE_RET_OK with the body under "response", or EVE_RET_ERR when the body is null or building the
 * request throws.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpRequest {	
	public static final int EVE_RET_OK = 1;//正常返回
	public static final int EVE_RET_ERR = 2;//异常返回
	
	/**
	 * 不带参数的get请求
	 *
	 * @param handle handle
	 * @param uri    路径
	 */
	public static void Get(final Handler handle, final String uri, final int otime) {

		new Thread(){
			public void run() {
				Message msg = new Message();
				try {

					HTTP http = new HTTP();
					String resp = http.getHttpString(uri, otime);
					// getHttpString returns null on failure, so null alone marks an error; the
					// Bundle is attached in both cases.
					msg.what = resp != null ? EVE_RET_OK : EVE_RET_ERR;
					Bundle data = new Bundle();
					data.putString("response", resp);
					msg.setData(data);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = EVE_RET_ERR;
				}
				handle.sendMessage(msg);
			}; // end run
		}.start();
	}

	/**
	 * 带参数的get请求
	 * @param handle handle
	 * @param url url
	 * @param agv 参数
	 */
	public static void Get(final Handler handle, final String url, final Map<String, String> agv, final int otime) {

		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					StringBuilder uri = new StringBuilder();
					uri.append(url);

					// Values are UTF-8 URL-encoded while keys are added as given, and the trailing
					// & is cut; e.g. a=1, b=2 gives url?a=1&b=2, in the map's iteration order.
					if (!agv.isEmpty()) {
						uri.append("?");
						Iterator<Map.Entry<String, String>> it = agv.entrySet().iterator();
						while (it.hasNext()) {
						    Map.Entry<String, String> entry = it.next();
						    uri.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
						}
						uri.setLength(uri.length() - 1);
					}

				HTTP http = new HTTP();
					String resp = http.getHttpString(uri.toString(),otime);
					msg.what = resp != null ? EVE_RET_OK : EVE_RET_ERR;
					Bundle data = new Bundle();
					data.putString("response", resp);
					msg.setData(data);


				} catch (Exception e) {
					e.printStackTrace();
					// After an exception the message carries no data.
					msg.what = EVE_RET_ERR;
				}
				handle.sendMessage(msg);
			}; // end run
		}.start();
	}


}

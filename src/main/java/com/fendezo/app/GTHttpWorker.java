/*
 * Performs blocking HTTP GET and POST requests for native callers and streams each response body
 * back through native callbacks. StartWork decodes the GTP-encoded argument blob to get the
 * headers and, for POST, the body, then calls Get or Post. Each of these reports its outcome
 * through nativeOnFinish with status 0 for success, 1 for an exception, 2 for a non-2xx response
 * or 3 for no network. A method name other than get, down or post produces no callback.
 */
package com.fendezo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.fendezo.utils.ByteArray;
import com.fendezo.utils.GTP;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

//http下载，上传等
public class GTHttpWorker {
	/**
	 * Read chunk size; each chunk read triggers one progress callback and one write callback.
	 */
	private static int BUF_SIZE = 4096;
	
	//是否有网络
	private static boolean hasNetWork(){
		boolean _retVal = true;
		// Below Lollipop nothing is checked and the result stays true. Otherwise it is true only
		// if some network is available and connected, which shows as the loop stopping early with
		// i below the array length.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			ConnectivityManager connectivityManager = (ConnectivityManager)GTApp.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network[] networks = connectivityManager.getAllNetworks(); 
			int i;
			for(i=0; i < networks.length; i++){
				Network net = networks[i];
				NetworkInfo netinfo = connectivityManager.getNetworkInfo(net);
				if(netinfo != null && netinfo.isAvailable() && netinfo.isConnected()){
					break;
				}
			}
			if(i < networks.length){
				_retVal = true;
			}
			else {
				_retVal = false;
			}
		}
		return _retVal;
	}
	
	private static void Get(String uri,int sessionid,int timeout,Map<String,Object> headers)
	{
		try {
			if(hasNetWork() == false){
				nativeOnFinish(sessionid, 3, "无网络");
			}
			else {
				URL url = new URL(uri);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				// A timeout of 0 keeps the connection's default connect timeout; only connecting
				// is limited, not reading.
				if(timeout != 0){
					conn.setConnectTimeout(timeout);
				}
				//headers
			    Iterator<Map.Entry<String,Object>> iterator = headers.entrySet().iterator();
				// Header values are sent as their toString form.
				while(iterator.hasNext()){
					Map.Entry<String,Object> item = iterator.next();
					conn.setRequestProperty(item.getKey(),item.getValue().toString());
				}
				conn.connect();
				
				int code = conn.getResponseCode();
				// Any 2xx code counts as success, since for example 204 / 100 = 2, while 304 or
				// 404 give 3 or 4 and report error 2 with the code.
				if(code / 100 == 2){
			    	// getContentLength returns -1 when the server sends no length, so progress
			    	// then reports a total of -1.
			    	Long contentLength = (long)conn.getContentLength();
					Long dlnow = 0L;
					 //写文件
					byte[] buffer = new byte[BUF_SIZE];  
					int rsize = 0;  
					InputStream input = conn.getInputStream();  
					// The same buffer is reused for every read, so native code must take the first
					// rsize bytes during nativeOnWriteFile before the next read overwrites them.
					while((rsize = input.read(buffer, 0, buffer.length)) != -1){
						dlnow += rsize;
						nativeOnProgress(sessionid,contentLength,dlnow);
						nativeOnWriteFile(sessionid,buffer,rsize);
					}
					input.close();
					nativeOnFinish(sessionid,0,"");
				}
				else {
					StringBuilder retmsg = new StringBuilder();
					retmsg.append("服务器返回错误 - ").append(code);
					nativeOnFinish(sessionid,2,retmsg.toString());
				}
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			nativeOnFinish(sessionid,1,"请求错误");
		}
	}
	private static void Post(String uri,int sessionid,int timeout,Map<String,Object> headers,ByteArray postdata)
	{
		try {
			if(hasNetWork() == false){
				nativeOnFinish(sessionid, 3, "无网络");
			}
			else {
				URL url = new URL(uri);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(timeout != 0){
					conn.setConnectTimeout(timeout);
				}
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				//headers
			    Iterator<Map.Entry<String,Object>> iterator = headers.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<String,Object> item = iterator.next();
					conn.setRequestProperty(item.getKey(),item.getValue().toString());
					
				}
				//post data
				OutputStream outputSteam = conn.getOutputStream();
				// The body is written in one call and the stream closed before getResponseCode
				// waits for the reply.
				outputSteam.write(postdata.cloneRawData());
				outputSteam.flush();
				outputSteam.close();
				
				int code = conn.getResponseCode();
				if(code / 100 == 2){
				    Long contentLength = (long)conn.getContentLength();
					Long dlnow = 0L;
					 //写文件
					byte[] buffer = new byte[BUF_SIZE];  
					int rsize = 0;  
					InputStream input = conn.getInputStream();  
					while((rsize = input.read(buffer, 0, buffer.length)) != -1){
						dlnow += rsize;
						nativeOnProgress(sessionid,contentLength,dlnow);
						nativeOnWriteFile(sessionid,buffer,rsize);
					}
					input.close();
					nativeOnFinish(sessionid,0,"");
				}
				else {
					StringBuilder retmsg = new StringBuilder();
					retmsg.append("服务器返回错误 - ").append(code);
					nativeOnFinish(sessionid,2,retmsg.toString());
				}
				conn.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
			nativeOnFinish(sessionid,1,"请求错误");
		}
	}
	
	/**
	 * postdata is always decoded as a map with a "headers" map, even for GET. "down" is handled
	 * the same as "get", and "post" also reads a "data" ByteArray as the body.
	 */
	public static void StartWork(String method,String uri,int sessionid,int otime,byte[] postdata)
	{
		ByteArray data = new ByteArray();
		data.writeBytes(postdata,-1);
		data.setPosition(0);
		@SuppressWarnings("unchecked")
		Map<String,Object> agvobj = (Map<String,Object> )GTP.decode(data);
		
		@SuppressWarnings("unchecked")
		Map<String,Object> headers = (Map<String,Object>)agvobj.get("headers");
		
		if(method.equalsIgnoreCase("get")){
			Get(uri,sessionid,otime,headers);
		}
		else if(method.equalsIgnoreCase("down")){
			Get(uri,sessionid,otime,headers);
		}
		else if(method.equalsIgnoreCase("post")){
			ByteArray pdata = (ByteArray)agvobj.get("data");
			Post(uri,sessionid,otime,headers,pdata);
		}
	}
	
	/**
	 * Native receivers keyed by the sessionid passed to StartWork.
	 */
	private static native void nativeOnProgress(int sessionid,long total,long nowdl);
	private static native void nativeOnWriteFile(int sessionid,byte[] data,int datalen);
	private static  native void nativeOnFinish(int sessionid,int ok,String errmsg);

}

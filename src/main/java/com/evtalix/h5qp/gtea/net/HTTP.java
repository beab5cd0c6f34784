/*
 * Wraps HttpURLConnection for two jobs: reading a whole response as text, and streaming a response
 * into a local file while reporting progress. The contentLength field is written by each request
 * and read inside the download loop, so two requests running at once on one instance would
 * overwrite each other's value.
 */
package com.evtalix.h5qp.gtea.net;

import com.evtalix.h5qp.android.network.DownloadProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP协议操作类
 *
 */
public class HTTP {
	/**
	 * Declared length of the last response, or -1 when the server sends none.
	 */
	private int contentLength;  

	/**
	 * 获取返回数据
	 */
	private InputStream getInputStream(String path) throws IOException {
		return getInputStream(path, 0);
	}

	/**
	 * 获取返回数据
	 */
	private InputStream getInputStream(String path, int timeout)
			throws IOException {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url
				.openConnection();
		// A timeout of 0 leaves the connection's default in place.
		if(timeout!=0){
			conn.setConnectTimeout(timeout);
		}
		conn.connect();
		contentLength = conn.getContentLength();
		return conn.getInputStream();
	}

	/**
	 * 数据读取
	 */
	public String getHttpString(String path) {
		return getHttpString(path, 0);
	}

	/**
	 * 数据读取
	 */
	public String getHttpString(String path, int timeout) {
		// Returns null on any failure, because the catch leaves returnStr unset; callers treat
		// null as the error signal.
		String returnStr = null;
		BufferedReader br = null;
		try {
			InputStream is = getInputStream(path, timeout);
			br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				// readLine drops line breaks, so a multi-line body is joined with no separators.
				sb.append(line);
				line = br.readLine();
			}
			System.out.println(sb.toString());
			returnStr = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnStr;
	}

	public String getHttpUTF8Bom(String path, int timeout) {
		String returnStr = null;
		BufferedReader br = null;
		try {
			InputStream is = getInputStream(path, timeout);
			br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				// Here lines are rejoined with carriage returns instead.
				sb.append(line).append("\r");
				line = br.readLine();
			}
			System.out.println(sb.toString());
			// 去掉开头的3字节BOM
			byte[] b=sb.toString().getBytes();
			returnStr=new String(b,3,b.length-3);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnStr;
	}

	/**
	 * 文件下载(返回错误码)
	 *
	 * @param path      下载路径
	 * @param localPath 存储路径
	 */
	public int downloadFile(String path, String localPath,DownloadProgressListener pl) {
		InputStream in = null;
		FileOutputStream out = null;
		// 404 stays the result if the URL is malformed or the connection cannot be opened, since
		// respCode is set only once a response arrives.
		int respCode = 404;
		try {
			URL url = new URL(path);
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();

				urlConnection.setConnectTimeout(30*1000);
				urlConnection.setReadTimeout(30*1000);
				
					// The body is saved whatever the status code is; the caller judges success
					// from the returned code.
					respCode = urlConnection.getResponseCode();
					contentLength = urlConnection.getContentLength();
					try {
                        File file = new File(localPath);
                        // An existing file is removed first; if that fails, the IOException path
                        // makes the result -1.
                        if (file.exists()) {
                            if (!file.delete()) {
                                throw new IOException("delete failed: " + localPath);
                            }
                        }
                        // Parent folders are built from the part of the path before the last
                        // forward slash.
                        String mypath = localPath.substring(0, localPath.lastIndexOf("/"));
                        File updateFile = new File(mypath);
                        if (!updateFile.exists()) {
                            updateFile.mkdirs();
                        }
                        
                        out = new FileOutputStream(localPath);
                        in = urlConnection.getInputStream();
                        int oksize=0;
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        if (in != null) {
                            // Progress is reported after every read with the running total; e.g. a
                            // 3000-byte body read in full 1024-byte chunks reports 1024, 2048,
                            // then 3000.
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                                oksize += len;
                                if(pl!=null){
                                	pl.onDownloadSize(oksize,contentLength);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // A file that cannot be opened for writing leaves the HTTP status as the
                        // result.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 读写中断，文件不完整
                        respCode = -1;
                    } finally {
                        // Streams are closed whether or not the copy succeeded; errors while
                        // closing are only logged.
                        try {
                            if (in != null) {
                                in.close();
                            }

                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return respCode;
	}
}

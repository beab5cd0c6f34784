/*
 * Small HttpURLConnection helpers: read a URL into one string, read text that starts with a BOM,
 * or stream a URL into a local file with progress callbacks. The length from the last connect is
 * kept in a field so downloadFile can pass it to the listener. Each instance should therefore
 * serve one request at a time. Errors are printed and returned as null or false, not thrown.
 */
package com.fendezo.net;

import com.evtalix.h5qp.android.network.DownloadProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTP
{
	/**
	 * Overwritten on each connect; HttpURLConnection reports -1 when the server sends no length.
	 */
	private int contentLength;

	private InputStream getInputStream(String path) throws IOException
	{
		return getInputStream(path, 0);
	}

	private InputStream getInputStream(String path, int connectTimeout) throws IOException
	{
		URL url = new URL(path);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A timeout of 0 keeps the connection's default.
		if (connectTimeout != 0)
			conn.setConnectTimeout(connectTimeout);
		conn.connect();
		contentLength = conn.getContentLength();
		return conn.getInputStream();
	}

	public String getHttpString(String path)
	{
		return getHttpString(path, 0);
	}

	public String getHttpString(String path, int connectTimeout)
	{
		String content = null;
		InputStream inStream = null;
		BufferedReader in = null;
		try
		{
			inStream = getInputStream(path, connectTimeout);
			in = new BufferedReader(new InputStreamReader(inStream));

			StringBuffer sb = new StringBuffer();
			// readLine strips line breaks, so the lines are joined with nothing between them:
			// "a\nb" becomes "ab".
			String str = in.readLine();
			while (str != null)
			{
				sb.append(str);
				str = in.readLine();
			}
			System.out.println(sb.toString());
			content = sb.toString();
		}
		catch (Exception e)
		{
			// Any failure leaves content null, which callers treat as an error.
			e.printStackTrace();
		}
		finally
		{
			// 关闭读取流
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	public String getHttpUTF8Bom(String path, int connectTimeout)
	{
		String content = null;
		InputStream inStream = null;
		BufferedReader in = null;
		try
		{
			inStream = getInputStream(path, connectTimeout);
			in = new BufferedReader(new InputStreamReader(inStream));

			StringBuffer sb = new StringBuffer();
			String str = in.readLine();
			while (str != null)
			{
				// Lines are joined again with "\r" in place of their original endings.
				sb.append(str).append("\r");
				str = in.readLine();
			}
			System.out.println(sb.toString());
			// getBytes uses the default charset, and the three bytes dropped below are bytes, not
			// characters.
			byte[] buff = sb.toString().getBytes();
			// 跳过开头3字节的BOM
			content = new String(buff, 3, buff.length - 3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// 关闭读取流
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	public boolean downloadFile(String path, String localPath, DownloadProgressListener listener)
	{
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			File file = new File(localPath);
			// An old file is removed first; if that fails, the IOException makes the method return
			// false.
			if (file.exists())
			{
				if (!file.delete())
				{
					throw new IOException("delete failed: " + localPath);
				}
			}
			// The parent folder is everything before the last "/", so "/data/x/a.zip" gives
			// "/data/x"; localPath must contain a "/".
			String updatePath = localPath.substring(0, localPath.lastIndexOf("/"));// delete file name
			File updateFile = new File(updatePath);
			if (!updateFile.exists())
				updateFile.mkdirs();
			fileOutputStream = new FileOutputStream(localPath);

			inputStream = getInputStream(path);
			byte buffer[] = new byte[1024];
			int count = 0;
			int len = 0;
			if (inputStream != null)
			{
				// count is cumulative: reads of 1024, 1024 and 300 bytes report 1024, 2048 and
				// 2348.
				while ((len = inputStream.read(buffer)) > 0)
				{
					fileOutputStream.write(buffer, 0, len);
					count += len;
					if (listener != null)
					{
						listener.onDownloadSize(count, contentLength);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (fileOutputStream != null)
				{
					fileOutputStream.flush();
					fileOutputStream.close();
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only when no IOException was thrown while writing.
		return true;
	}

}

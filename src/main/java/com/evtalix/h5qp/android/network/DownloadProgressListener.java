/*
 * Callback a download loop calls with bytes received so far and the total length.
 */
package com.evtalix.h5qp.android.network;

public interface DownloadProgressListener {
	public void onDownloadSize(int oksize, int allsize); // 实时获知文件已经下载的数据长度  
}

/*
 * Message codes a download thread sends to its handler: trace text, progress, success, failure.
 */
package com.fendezo.net;

import android.os.Handler;

public class DownLoadHandler extends Handler
{
	public static final int TRACE = 0;
	public static final int DOWN_PROGRESS = 1;
	public static final int DOWN_COMPLETED = 2;
	public static final int DOWN_FAILED = 3;
}

/*
 * Runs the first-launch setup on its own thread. When NeedCopyUpdate is set, it copies the assets
 * from source to target, unzips FilePath/release/release.zip into FilePath/release/, creates the
 * CheckFile marker and sets isLocal. Either way it ends by sending COPYASSETS_FINISH to the
 * activity's handler.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;

public class CopyAssets extends Thread {
	
	private final String TAG = "CopyAssets";
	private MainActivity mActivity;
	private Context context;
	private String source;
	private String target;
	private String existPath;

	public CopyAssets(MainActivity a, Context c, String source, String target) {
		this.mActivity = a;
		this.context = c;
		this.source = source;
		this.target = target;
		existPath = mActivity.FilePath+"/release";
	}

	/**
	 * On failure, the copy step logs the error and still sets isLocal and sends COPYASSETS_FINISH, so the
	 * next stage always runs.
	 */
	public void run() {
		print("h5 files copy start");
		if (mActivity.NeedCopyUpdate) {
			ComFunc.copyAssets(context, source, target);
			try {
				XZip.UnZipFolder(mActivity.FilePath + "/release/release.zip", mActivity.FilePath + "/release/");

				// The marker is created only after the unzip returns without throwing, so a failed
				// unzip leaves no marker.
				File dir = new File(mActivity.CheckFile);
				if (!dir.exists()) {
					dir.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mActivity.isLocal = true;
		}
		print("h5 files copy end");

		Message msg = new Message();
		msg.what = MainActivity.COPYASSETS_FINISH;
		mActivity.handler.sendMessage(msg);
	}

	private void print(String inf){
		Log.d(TAG, inf);
	}
}

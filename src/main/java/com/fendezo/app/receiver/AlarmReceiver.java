/*
 * Posts local notifications when its alarm broadcasts arrive. A one-shot action shows the text and
 * deletes its stored entry. A daily action shows at most one push per five-minute window and moves
 * its stored time forward a day. After boot, the stored daily entries are registered again with
 * AlarmManager. State lives in the static "LocalPush" preferences: entries keyed by an id string
 * hold "content,timeMillis", plus a global "lastPush" time. The constructor must find the
 * application before the static fields can be used.
 */
package com.fendezo.app.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.fendezo.app.GTApp;
import com.fendezo.tools.SysTools;

import java.util.Date;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Static so the static SendNotification can reach it; it is only assigned when an instance is
	 * built with the application present.
	 */
	public static NotificationManager nm;
	public static final String pushAction = "com.norvarix.push";
	public static final String MTTMatch = "MTTMatchPush";
	private static SharedPreferences sharedPreferences;
	private AlarmManager alarm;
	/**
	 * 5*60*1000 = 300000 ms, the shortest gap allowed between two daily-loop pushes.
	 */
	public static final int CHECK_TIME = 5*60*1000;
	public AlarmReceiver()
	{
		// The application is there even when no activity is, e.g. for a boot broadcast.
		if(GTApp.getInstance().getApplication() != null)
		{
			sharedPreferences = GTApp.getInstance().getApplication().getSharedPreferences("LocalPush", Context.MODE_PRIVATE);
			alarm = (AlarmManager) GTApp.getInstance().getApplication().getSystemService(Context.ALARM_SERVICE);
			nm = (NotificationManager)GTApp.getInstance().getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent's action picks the branch; other actions are ignored.
		if (intent.getAction().equals(pushAction))
		{
			SendNotification(intent.getIntExtra("id", 0), intent.getStringExtra("content"), context);
		}
		else if (intent.getAction().equals(MTTMatch))
		{
			SendLoopNotification(intent.getIntExtra("id", 0), intent.getStringExtra("content"), context);
		}
		else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// Alarms registered with AlarmManager do not survive a reboot, so the daily ones are
			// rebuilt from preferences.
			ResendLoop();
		}
	}
	
	public static void SendNotification(int id,String body,Context ctx)
	{
		Intent contentIntent = new Intent(ctx,AppActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives every notification one shared
		// PendingIntent that opens AppActivity.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		PackageManager packageManager = ctx.getPackageManager();
		ApplicationInfo applicationInfo = ctx.getApplicationInfo();
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
								
		Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
				SysTools.getResId("icon", "drawable"));
		Notification notification = null;
		
		Notification.Builder nb = new Notification.Builder(ctx)
				.setLargeIcon(icon)
				.setAutoCancel(true)
				.setContentTitle(applicationName)
				.setContentText(body)
				.setContentIntent(pIntent);
		// Lollipop and later use the separate "notifi" drawable as the small icon; older versions
		// reuse the app icon.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			nb.setSmallIcon(SysTools.getResId("notifi", "drawable"));
		 
		}else{
			nb.setSmallIcon(SysTools.getResId("icon", "drawable"));
		}
		notification = nb.getNotification();
        // The id doubles as the notification id, so a later push with the same id replaces the
        // shown one.
        nm.notify(id,notification);
        SharedPreferences.Editor editor = sharedPreferences.edit();
		// Drops the stored entry for this id; for a daily loop, SendLoopNotification writes it
		// back after this call returns.
		editor.remove(String.valueOf(id));
		editor.commit();
	}
	public void SendLoopNotification(int id,String body,Context ctx)
	{
		// An empty default means no stored entry, so an alarm whose entry was removed posts
		// nothing.
		String info = sharedPreferences.getString(String.valueOf(id), "");
		if(!info.equals(""))
		{
			long lastPush = sharedPreferences.getLong("lastPush", 0);
			String content = info.split(",")[0];
			// "lastPush" is shared by all ids. If any loop pushed 120000 ms ago (below 300000),
			// this push is skipped, but its stored time still moves forward.
			if(System.currentTimeMillis() - lastPush > CHECK_TIME)
				SendNotification(id,content,ctx);
			// The stored time plus 86400000 ms; "Match,1000" becomes "Match,86401000".
			long curTime = Long.valueOf(info.split(",")[1]) + AlarmManager.INTERVAL_DAY;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(String.valueOf(id), content + "," + curTime);
			// Recorded even when the push was skipped, which restarts the five-minute window.
			editor.putLong("lastPush", System.currentTimeMillis());
			editor.commit();
		}
	}
	
	// 重新注册每日循环推送
	public void ResendLoop()
	{
		// Null when the constructor ran without an application, leaving nothing to restore.
		if(sharedPreferences != null)
		{
			Map<String, ?> map = sharedPreferences.getAll();
			for(String key : map.keySet())
			{
				// Only 7-character keys are loop entries; "lastPush" has 8 characters and is
				// passed over.
				if(key.length() == 7)
				{
					String info = (String) map.get(key);
					String content = info.split(",")[0];
					long time = Long.valueOf(info.split(",")[1]);
					// A past time is moved onto today's date with the same time of day, so a
					// stored 20:30:00 becomes today at 20:30:00.
					if(time < new Date().getTime())
					{
						String now = SysTools.getDateToString(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
						String sendTime = now.split(" ")[0] + " " + SysTools.getDateToString(time, "yyyy-MM-dd HH:mm:ss").split(" ")[1];
						time = SysTools.getStringToDate(sendTime, "yyyy-MM-dd HH:mm:ss");
					}
					Intent intent = new Intent(GTApp.getInstance().getApplication(), AlarmReceiver.class);
					intent.setAction(MTTMatch);
					intent.putExtra("id", Integer.valueOf(key));
					intent.putExtra("content", content);
					// The id is the request code, so each entry keeps its own PendingIntent and
					// FLAG_UPDATE_CURRENT refreshes its extras.
					PendingIntent sender = PendingIntent.getBroadcast(GTApp.getInstance().getApplication(), Integer.valueOf(key), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// RTC_WAKEUP fires on wall-clock time and wakes the device, then repeats every
					// day.
					alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, sender);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Saves the rebased time so later runs start from it.
					editor.putString(key, content + "," + time);
					editor.commit();
				}
			}
		}
	}
}

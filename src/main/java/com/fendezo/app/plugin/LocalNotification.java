/*
 * Schedules local push notifications with AlarmManager and records each scheduled one in the
 * "LocalPush" preferences as "content,triggerMillis" keyed by its id. The native side drives it
 * through onJniEvent: "SendNotifi" sets a one-shot alarm, "SendLoop" sets daily repeating alarms,
 * "CancelNotifi" cancels by id and "CancelAll" clears shown notifications. Alarms fire broadcasts
 * to AlarmReceiver carrying id and content, and the stored entry is what lets a cancel rebuild the
 * matching PendingIntent.
 */
package com.fendezo.app.plugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;
import com.fendezo.app.receiver.AlarmReceiver;
import com.fendezo.tools.SysTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 定时推送
 */
public class LocalNotification implements IGTModule {
	
	/**
	 * Both fields are read when the object is built, so GTApp must already hold its main activity
	 * at that point.
	 */
	private SharedPreferences sharedPreferences = GTApp.getInstance().getMainActivity().getSharedPreferences("LocalPush", Context.MODE_PRIVATE); // 记录定时推送内容
	private AlarmManager alarm = (AlarmManager) GTApp.getInstance().getMainActivity().getSystemService(Context.ALARM_SERVICE); // 定时器
	
	public LocalNotification() {
		GTApp.getInstance().RegModule("LocalPush",this);
	}
	
	@Override
	public void onJniEvent(Long sessionid, String evename,
			Map<String, Object> agv) {
		if (evename.equals("SendNotifi")) 
		{
			SendNotification(sessionid, agv);
		}
		else if(evename.equals("CancelNotifi"))
		{
			CancelNotification(sessionid, agv);
		}
		else if(evename.equals("CancelAll"))
		{
			CancelAll(sessionid,agv);
		}
		else if(evename.equals("SendLoop"))
		{
			SendLoop(sessionid,agv);
		}
	}

	@Override
	public void onJavaEvent(String evename, Bundle agv) {
	}
	
	@Override
	public void onAppResume() {
	}

	@Override
	public void onAppPause() {
	}

	@Override
	public void onAppDestroy() {
	}
	
	
	
	// 启动通知
	public void SendNotification(Long sessionid,Map<String,Object> agv)
	{
		// 系统通知关闭，则返回
		if(!SysTools.isNotificationEnabled(GTApp.getInstance().getMainActivity()))
		{
			return;
		}
		
		// Expects "id" and "time" as Integer, with "time" in seconds; e.g. time 60 puts the
		// trigger at now plus 60000 ms. The id is also the request code, so sending the same id
		// again replaces the earlier alarm.
		int id = (Integer)agv.get("id");
		final String content = (String) agv.get("content");
		long time = ((Integer)agv.get("time")) * 1000L;
		long curTime = System.currentTimeMillis() + time;
		
		Intent intent = new Intent(GTApp.getInstance().getMainActivity(), AlarmReceiver.class);
		intent.setAction(AlarmReceiver.pushAction);
		intent.putExtra("id", id);
		intent.putExtra("content", content);
		
		PendingIntent sender = PendingIntent.getBroadcast(GTApp.getInstance().getMainActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.set(AlarmManager.RTC_WAKEUP, curTime, sender);
		
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// CancelNotification later reads back only the part before the first comma as the content.
		edit.putString(String.valueOf(id), content + "," + curTime);
		edit.commit();
	}
	
	// 关闭指定通知
	public void CancelNotification(Long sessionid,Map<String,Object> agv)
	{
		int id = (Integer)agv.get("id");
		String info = sharedPreferences.getString(String.valueOf(id), "");
		// An id with no stored entry is ignored, so an alarm that was never recorded here is not
		// cancelled.
		if(!info.equals(""))
		{
			String content = info.split(",")[0];
			
			// Cancelling matches the PendingIntent by component, action and request code, so both
			// the action SendNotification used and the one SendLoop used are cancelled.
			Intent intent = new Intent(GTApp.getInstance().getMainActivity(), AlarmReceiver.class);
			intent.setAction(AlarmReceiver.pushAction);
			intent.putExtra("id", id);
			intent.putExtra("content", content);
			
			PendingIntent sender = PendingIntent.getBroadcast(GTApp.getInstance().getMainActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.cancel(sender);
			intent.setAction(AlarmReceiver.MTTMatch);
			alarm.cancel(PendingIntent.getBroadcast(GTApp.getInstance().getMainActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.remove(String.valueOf(id));
			edit.commit();
		}
	}
	
	// 关闭全部通知
	public void CancelAll(Long sessionid,Map<String,Object> agv)
	{
		// Only notifications already shown are cleared; scheduled alarms and stored entries stay
		// and can still fire.
		final NotificationManager nm = (NotificationManager) GTApp.getInstance().getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);  
		nm.cancelAll();
	}
	
	// 推送循环通知
	public void SendLoop(Long sessionid,Map<String,Object> agv)
	{
		if(!SysTools.isNotificationEnabled(GTApp.getInstance().getMainActivity()))
		{
			return;
		}
		
		if(agv == null)
		{
			return;
		}
		
		// Each element is a map with string "kind", "time" as "HH:mm:ss" and "content", since the
		// time is parsed with a "yyyy-MM-dd HH:mm:ss" pattern below.
		ArrayList<Map> dataArray = (ArrayList<Map>) agv.get("data");
		for (int i = 0; i < dataArray.size(); i++) {
			Map<String,String> temp = dataArray.get(i);
			String time = temp.get("time");
			String[] times = time.split(":");
			
			String kindId = temp.get("kind");
			// The id is kind followed by the time digits without colons, e.g. kind "3" and time
			// "20:30:00" give 3203000; Integer.valueOf throws if the result is not a number or
			// exceeds int range.
			String idStr = kindId;
			for (int j = 0; j < times.length; j++) {
				idStr = idStr + times[j];
			}
			
			Map<String,Object> idmap = new HashMap<String, Object>();
			idmap.put("id", Integer.valueOf(idStr));
			// Cancelling first also removes any stored entry under this id, so the lookup below
			// finds none and the alarm is set anew.
			CancelNotification(null, idmap);//先关闭当前通知
			
			String info = sharedPreferences.getString(idStr, "");
			if(info.equals(""))//无相同的通知
			{
				String content = temp.get("content");
				String now = SysTools.getDateToString(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
				// Today's date joined with the requested time, parsed back to epoch millis as the
				// first trigger.
				String sendTime = now.split(" ")[0] + " " + time;
				
				long curTime = SysTools.getStringToDate(sendTime, "yyyy-MM-dd HH:mm:ss");
				//设置的时间已过
				if(curTime < SysTools.getStringToDate(now, "yyyy-MM-dd HH:mm:ss")){
					// If today's time has passed, the first trigger moves one day later.
					curTime = curTime + AlarmManager.INTERVAL_DAY;
				}
				
				int id = Integer.valueOf(idStr);
				Intent intent = new Intent(GTApp.getInstance().getMainActivity(), AlarmReceiver.class);
				intent.setAction(AlarmReceiver.MTTMatch);
				intent.putExtra("id", id);
				intent.putExtra("content", content);
				PendingIntent sender = PendingIntent.getBroadcast(GTApp.getInstance().getMainActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Repeats every INTERVAL_DAY from the first trigger; the MTTMatch action marks
				// these, and CancelNotification cancels under both actions.
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, curTime, AlarmManager.INTERVAL_DAY, sender);
				
				Log.d("--------------", SysTools.getDateToString(curTime, "yyyy-MM-dd HH:mm:ss"));
				
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString(idStr, content + "," + curTime);
				edit.commit();
			}
			else
			{
				return;
			}
		}
	}
}

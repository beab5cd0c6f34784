package com.fendezo.app.plugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.fendezo.app.GTApp;
import com.fendezo.app.GTEveListener;
import com.fendezo.app.IGTModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges the gyroscope to JNI callers as module "Sensor". "Start" and "Stop" control the hardware
 * listener, and readings go to sessions registered through "ListenSensorChg".
 */
public class GTSensor extends GTEveListener implements SensorEventListener, IGTModule{
	private SensorManager m_SensorManager;
	private HashMap<String, Number> m_Gyroscope; // 陀螺仪传感器
	private Sensor m_Sensor;  // 当前注册的传感器
	
	public GTSensor() {
        GTApp.getInstance().RegModule("Sensor", this);
        
        // 初始化定义
        m_Gyroscope = new HashMap<String, Number>();
        m_SensorManager = (SensorManager) GTApp.getInstance().getMainActivity().getSystemService(Context.SENSOR_SERVICE);
	}
	
	@Override
	public void onJniEvent(Long sessionid, String evename,
			Map<String, Object> agv) {
		if (evename.equals("Start")) 
		{
            // m_Sensor doubles as the "listening" flag, so a repeated "Start" does not register a
            // second time.
            if (m_Sensor == null) {
                m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                m_SensorManager.registerListener(this, m_Sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } 
		else if (evename.equals("Stop")) 
		{
            if (m_Sensor != null) {
                // This removes the listener from every sensor it is on. Clearing m_Sensor lets a
                // later "Start" register again.
                m_SensorManager.unregisterListener(this);
                m_Sensor = null;
            }
        } 
		else if (evename.equals("ListenSensorChg")) 
		{
            // Only sessions added here receive the "eve.onSensorChg" dispatches from
            // onSensorChanged.
            addEventListener("eve.onSensorChg", sessionid);
        }
	}

	@Override
	public void onJavaEvent(String evename, Bundle agv) {
	}

	// 监测陀螺仪传感器精确度改变的状态
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//监测到陀螺仪传感器变化时调用，该函数返回三轴的参数数据
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The type check drops events from any other sensor this listener might be attached to.
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // One map instance is overwritten and dispatched on every event. It always holds the
            // axis values x, y and z of the latest reading, as doubles since GTP encodes no float.
            m_Gyroscope.put("x", (double) event.values[0]);
            m_Gyroscope.put("y", (double) event.values[1]);
            m_Gyroscope.put("z", (double) event.values[2]);
            dispatchEvent("eve.onSensorChg", m_Gyroscope);
        }
	}

	@Override
	public void onAppResume() {
	}

	@Override
	public void onAppPause() {
	}

	@Override
	public void onAppDestroy() {
		// Stops as "Stop" does, so the listener does not outlive the app; a later "Start" registers again.
		onJniEvent(0L, "Stop", null);
	}

}

/*
 * Bridges a Unity game to Android services and the UCGameSDK through static methods that return
 * strings, mostly "true", so the Unity side can call them. Callers pass arguments by calling
 * Clear, then Push once per value into the shared m_List, and then OpenURL or Pay, which read
 * those values by position. Init must run after cpId, gameId and serverId are set, because it
 * copies them into gpi before starting the SDK, and Login later reads the game id back from gpi.
 * SDK results arrive later in callbacks, and a successful login is forwarded to Unity as a JSON
 * message.
 */
package com.obbenex.mssj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AndroidClass {
	public static String m_strPlatformID = "309";
	public static String m_strPlatformName = "UC";
	public static String m_strLanguage = "CN";
	public static String m_strOSIMEI = "";
	public static String m_strOSID = "0";
	public static String m_strAPKVersion = "xunyao_uc_1.0";
	public static String m_strVersionURL = "http://version.example/uc/android/version.txt";
	public static String m_strPostURL = "https://clientinfo.example";
	/**
	 * Argument buffer shared by Clear, Push, OpenURL and Pay; values are read by index, so the
	 * push order is the contract between caller and callee.
	 */
	public static ArrayList<String> m_List = new ArrayList<String>();
	public static int cpId = 0;
	public static int gameId = 0;
	public static int serverId = 0;
	public static boolean isDebug = false;
	/**
	 * Filled by Init and passed to initSDK; Login reads its game id back for the memid field.
	 */
	public static GameParamInfo gpi = new GameParamInfo();
	
	public static void Destroy()
	{
		Log.d("Destroy", "Destroy");
	}
	
	public static void Pause()
	{
		Log.d("Pause", "Pause");
	}
	
	public static void Resume()
	{
		Log.d("Resume", "Resume");
	}
	
	public static String PlatformID()
	{
		return m_strPlatformID;
	}
	
	public static String PlatformName()
	{
		return m_strPlatformName;
	}
	
	public static String Language()
	{
		return m_strLanguage;
	}

	public static String OSID()
	{
		return m_strOSID;
	}
	
	/**
	 * Adds a trailing slash so callers can append file names directly, for example
	 * "/storage/.../files" becomes "/storage/.../files/"; returns an empty string when there is no
	 * Unity activity.
	 */
	public static String DataPath()
	{
		String strPath = "";
		if (UnityPlayer.currentActivity != null)
		{
			strPath = UnityPlayer.currentActivity.getExternalFilesDir(null).getAbsolutePath();
			if (!strPath.endsWith("/") && !strPath.endsWith("\\"))
			{
				strPath += "/";
			}
		}
		return strPath;
	}

	/**
	 * Opens the first pushed value in a viewing activity, so at least one value must have been
	 * pushed since the last Clear.
	 */
	public static String OpenURL()
	{
		Uri uri = Uri.parse(m_List.get(0));
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		UnityPlayer.currentActivity.startActivity(it);
		return "true";
    }
	
	public static String Clear()
	{
		m_List.clear();
		return "true";
	}
	
	public static String Push(String item)
	{
		m_List.add(item);
		return "true";
	}
	
	public static String IMEI()
	{
		// The telephony lookup runs only while the cached value is null or empty; a null device id
		// is stored as "", so on such a device the lookup repeats on every call.
		if (m_strOSIMEI == null || m_strOSIMEI.length() == 0)
		{
	        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	        m_strOSIMEI = tm.getDeviceId();
	        if (m_strOSIMEI == null || m_strOSIMEI.length() == 0)
	        {
	        	m_strOSIMEI = "";
	        }
		}
		return m_strOSIMEI;
	}
	
	public static String Init()
	{
		Log.d("Init", "Init");

		try {
			UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
			//SDK设置是否显示用户切换按钮
			UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_STANDARD);
			FeatureSwitch mFeatureSwitch = new FeatureSwitch(true, false);//true 显示切换账号按钮   false 不显示切换账号按钮
			gpi.setFeatureSwitch(mFeatureSwitch);
			gpi.setCpId(cpId);
			gpi.setGameId(gameId);
			gpi.setServerId(serverId);
			UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
				}
			});
			Log.d("Init", "InitSDK");
			// The SDK reports its result later through the callback, so Init returns "true" even
			// when initialization fails; code -100 is only logged.
			UCGameSDK.defaultSDK().initSDK(UnityPlayer.currentActivity.getApplicationContext(), UCLogLevel.DEBUG, isDebug, gpi, new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					switch(code)
					{
					case -100: //初始化失败
						Log.d("Init", msg);
						break;
					case 0: //初始化成功
						// Code 0 means success; the float button is created and shown at position
						// 0,0 of the current activity through runOnUiThread.
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {							
								try {
									UCGameSDK.defaultSDK().createFloatButton(UnityPlayer.currentActivity, new UCCallbackListener<String>() {
										@Override
										public void callback(int code, String msg) {
										}
									});
									UCGameSDK.defaultSDK().showFloatButton(UnityPlayer.currentActivity, 0, 0, true); //显示浮动按钮
								} catch (UCCallbackListenerNullException e) {
									e.printStackTrace();
								} catch (UCFloatButtonCreateException e) {
									e.printStackTrace();
								}
							}
						});
						break;
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Init", "InitFinish");
		
		return "true";
	}
	
	public static String ExitAndRestart()
	{
		// Restarts the app: the launch intent is scheduled through AlarmManager 100 ms ahead, then
		// System.exit ends the process so the alarm starts a fresh one; the return after it is
		// never reached.
		Intent mStartActivity = UnityPlayer.currentActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getBaseContext().getPackageName()); 
	    int mPendingIntentId = 0; 
	    PendingIntent mPendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT); 
	    AlarmManager mgr = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE); 
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent); 
	    System.exit(0); 
	    return "true";
    }
	
	public static String ExitSDK(){
		try {
			UCGameSDK.defaultSDK().exitSDK();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "true";
	}
	
	public static String Login(){
		// Login is posted to the UI thread, so this method returns "true" before the outcome is
		// known.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {							
				try {
					UCGameSDK.defaultSDK().login(UnityPlayer.currentActivity, new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							switch(code){
							//登录成功
							case 0:
								String sid = UCGameSDK.defaultSDK().getSid();
								// With platform ID "309", the CL part reads
								// {"OSID":0,"IMEI":"...","userpf":309}; userpf and memid are
								// inserted unquoted as numbers, while sid and IMEI are quoted
								// strings.
								String strCmd = "{\"OP\":[\"LOGIN\",\"UC\",\"AUTH\"],\"CL\":{\"OSID\":0,\"IMEI\":\""+ IMEI() + "\",\"userpf\":" + PlatformID() + "},\"DATA\":{\"uin\":\"\",\"sid\":\"" + sid + "\",\"memid\":" +  gpi.getGameId() + "}}";
								Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
								// Delivers the JSON to the OnPlatformMessage method of the "Main
								// Camera" object in the Unity scene.
								UnityPlayer.UnitySendMessage("Main Camera", "OnPlatformMessage", strCmd);
								break;
							default:
								//其他错误，只记录日志
								Log.d("Login", msg);
								break;
							}
						}
					});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return "true";
	}
	
	/**
	 * 注销
	 */
	public static String Logout(){
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "true";
	}
	
	/**
	 * Expects at least three pushed values: index 0 is parsed as a float amount, so a non-number
	 * throws NumberFormatException, and index 2 is custom info passed through the SDK; index 1 is
	 * only logged.
	 */
	public static String Pay(){
		Log.d("Pay", "Pay");
		for(int i = 0; i < m_List.size(); i ++)
			Log.d("Pay", m_List.get(i));
		PaymentInfo payInfo = new PaymentInfo();
		payInfo.setAmount(Float.parseFloat(m_List.get(0))); //支付金额
		payInfo.setCustomInfo(m_List.get(2)); //透传信息
		try {
			UCGameSDK.defaultSDK().pay(UnityPlayer.currentActivity.getApplicationContext(), payInfo, new UCCallbackListener<OrderInfo>(){
				@Override
				public void callback(int code, OrderInfo order) {
					switch(code){
					// Code -10 means the SDK is not initialized; Init runs again but the payment
					// is not retried, so the caller has to call Pay again.
					case -10:
						//SDK未初始化，重新初始化
						Log.d("Pay", "NoInit");
						Init();
						break;
					}
				}
			});
		} catch (UCCallbackListenerNullException e1) {
			e1.printStackTrace();
		}

		return "true";
	}
}

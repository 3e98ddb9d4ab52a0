/*
 * Drives AndroidClass's static entry points while a Robolectric game activity runs, then checks
 * what they leave behind: log lines per tag, started intents, toasts and alarms. AndroidClass
 * keeps its arguments, device facts and SDK session in static fields that outlive each test, so
 * SetUp resets them. Calls that the game makes off the main thread go through CallFromGame.
 */
package com.obbenex.mssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.uc.gamesdk.UCGameSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The bridge's jobs, called as the game's scripts call them once the game activity runs. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	mssjNativeActivity m_Game;
	
	@Before
	public void SetUp()
	{
		m_Game = Robolectric.buildActivity(mssjNativeActivity.class).setup().get();
		// Static state outlives the previous test, so three things are reset here: the kept IMEI,
		// the SDK session through ExitSDK, and the pushed arguments through Clear.
		AndroidClass.m_strOSIMEI = "";
		AndroidClass.ExitSDK();
		AndroidClass.Clear();
		// This is cleared last because the resets may log too, and tests compare a tag's whole
		// message list.
		ShadowLog.clear();
	}
	
	static List<String> Logged(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}
	
	/** Calls the bridge from another thread, as the game's scripts do, then runs the UI thread. */
	static void CallFromGame(Runnable call) throws Exception
	{
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		// The thread is joined before idling. Anything the call posted to the main looper is
		// queued once the thread ends, and idle then runs it on the test thread, which Robolectric
		// treats as the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void GivesTheDeviceFacts()
	{
		TelephonyManager tm = (TelephonyManager) m_Game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000002");
		assertEquals("860000000000002", AndroidClass.IMEI());
		shadowOf(tm).setDeviceId("860000000000003");
		// The device id has changed, yet the first value read must come back.
		assertEquals("860000000000002", AndroidClass.IMEI());
		assertEquals(m_Game.getExternalFilesDir(null).getAbsolutePath() + "/", AndroidClass.DataPath());
	}
	
	@Test
	public void OpensTheFirstArgument()
	{
		AndroidClass.Push("http://localhost/old");
		// Clear drops the earlier push, so OpenURL must use the first argument pushed after it,
		// not the last.
		AndroidClass.Clear();
		AndroidClass.Push("http://localhost/news");
		AndroidClass.Push("http://localhost/other");
		AndroidClass.OpenURL();
		Intent intent = shadowOf(m_Game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/news", intent.getDataString());
	}
	
	@Test
	public void InitStartsTheSdkAndShowsItsFloatButton() throws Exception
	{
		AndroidClass.cpId = 11;
		AndroidClass.gameId = 22;
		AndroidClass.serverId = 33;
		CallFromGame(() -> AndroidClass.Init());
		assertEquals(List.of("orientation LANDSCAPE", "login screen USE_STANDARD",
				"initSDK cpId=11 gameId=22 serverId=33 featureSwitch=true,false log=DEBUG debug=false",
				"float button shown at 0.0,0.0"), Logged("UCGameSDK"));
	}
	
	@Test
	public void LoginSendsTheAuthMessageToTheGame() throws Exception
	{
		TelephonyManager tm = (TelephonyManager) m_Game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000004");
		AndroidClass.gameId = 22;
		CallFromGame(() -> AndroidClass.Login());
		// Before Init the SDK answers not initialised. The bridge logs that message under Login
		// and sends nothing to the game.
		assertEquals(List.of("login: not initialised"), Logged("Login"));
		assertTrue(Logged("UnityPlayer").isEmpty());
		
		AndroidClass.Init();
		CallFromGame(() -> AndroidClass.Login());
		String sid = UCGameSDK.defaultSDK().getSid();
		assertNotNull(sid);
		// The game gets one OnPlatformMessage call on Main Camera. Its JSON carries the IMEI set
		// above, userpf 309 as in LauncherTest's device report, an empty uin, the SDK's session
		// id, and memid equal to gameId 22.
		assertEquals(List.of("Main Camera.OnPlatformMessage({\"OP\":[\"LOGIN\",\"UC\",\"AUTH\"],\"CL\":{\"OSID\":0,\"IMEI\":\"860000000000004\",\"userpf\":309},"
				+ "\"DATA\":{\"uin\":\"\",\"sid\":\"" + sid + "\",\"memid\":22}})"), Logged("UnityPlayer"));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void LogoutAndExitEndTheSession() throws Exception
	{
		AndroidClass.Init();
		AndroidClass.Login();
		assertNotNull(UCGameSDK.defaultSDK().getSid());
		AndroidClass.Logout();
		// Logout clears the session id. After ExitSDK the SDK is no longer started, so Login makes
		// no id and sends no message.
		assertNull(UCGameSDK.defaultSDK().getSid());
		AndroidClass.ExitSDK();
		ShadowLog.clear();
		AndroidClass.Login();
		assertNull(UCGameSDK.defaultSDK().getSid());
		assertTrue(Logged("UnityPlayer").isEmpty());
	}
	
	@Test
	public void PayIsUnpaidAndStartsTheSdkFirst()
	{
		// The arguments are pushed as amount, item name and order text, and they stay for both Pay
		// calls.
		AndroidClass.Push("6");
		AndroidClass.Push("item");
		AndroidClass.Push("order-1");
		AndroidClass.Pay();
		// The first Pay finds the SDK not started, so it logs NoInit and starts it.
		assertTrue(Logged("Pay").contains("NoInit"));
		assertTrue(Logged("UCGameSDK").contains("float button shown at 0.0,0.0"));
		ShadowLog.clear();
		AndroidClass.Pay();
		// The second Pay reaches the SDK. The amount 6 is read as 6.0, and the third argument
		// becomes customInfo.
		assertEquals(List.of("pay amount=6.0 customInfo=order-1: unpaid"), Logged("UCGameSDK"));
		assertFalse(Logged("Pay").contains("NoInit"));
		assertTrue(Logged("UnityPlayer").isEmpty());
	}
	
	@Test
	public void ExitAndRestartSetsAnAlarmThatRelaunches()
	{
		// While the trap is installed, System.exit becomes ExitTrap.Exit. Remove sits in finally
		// so later tests run without the trap.
		ExitTrap.Install();
		try
		{
			AndroidClass.ExitAndRestart();
			fail("no exit");
		}
		catch (ExitTrap.Exit e)
		{
		}
		finally
		{
			ExitTrap.Remove();
		}
		AlarmManager alarms = (AlarmManager) m_Game.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 1000);
		// The alarm relaunches the launcher activity, not the game.
		Intent launch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(mssjProxyActivity.class.getName(), launch.getComponent().getClassName());
	}
}

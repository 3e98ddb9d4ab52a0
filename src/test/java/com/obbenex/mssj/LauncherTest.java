package com.obbenex.mssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's jobs, run against files on a loopback update server. The test APK's assets
  * (src/test/assets) bundle package type "mini", version 1 and a first package first.zip,
  * which sets version 1 and holds data/first.txt. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	Context				m_Context;
	UpdateServer		m_Server;
	File				m_SavePath;
	Intent				m_Intent = null;
	mssjProxyActivity	m_Activity = null;
	List<String>		m_States = new ArrayList<String>();
	
	@Before
	public void SetUp() throws Exception
	{
		m_Context = RuntimeEnvironment.getApplication();
		m_Server = new UpdateServer();
		AndroidClass.m_strVersionURL = m_Server.URL("version.txt");
		AndroidClass.m_strPostURL = m_Server.URL("clientinfo");
		m_SavePath = m_Context.getExternalFilesDir(null);
		ExitTrap.Install();
	}
	
	@After
	public void TearDown()
	{
		ExitTrap.Remove();
		m_Server.Stop();
	}
	
	void WriteCache(String name, String text) throws Exception
	{
		File file = new File(m_SavePath, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	String ReadCache(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(m_SavePath, name).toPath()), StandardCharsets.UTF_8);
	}
	
	/** A cache of the bundled package type at the given version. */
	void WriteCacheVersion(String version) throws Exception
	{
		WriteCache("packagetype", "mini");
		WriteCache("localversion", version);
	}
	
	/** Creates the launcher if there is none, then runs the main looper, keeping each new
	  * state text, until done; false when the launcher exits first. */
	boolean Run(BooleanSupplier done) throws Exception
	{
		if (m_Activity == null)
		{
			m_Activity = Robolectric.buildActivity(mssjProxyActivity.class, m_Intent).setup().get();
		}
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out; states: " + m_States);
			}
			Thread.sleep(5);
			try
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			catch (ExitTrap.Exit e)
			{
				return false;
			}
			finally
			{
				String state = m_Activity.m_TextState.getText().toString();
				if (m_States.isEmpty() || !m_States.get(m_States.size() - 1).equals(state))
				{
					m_States.add(state);
				}
			}
		}
		return true;
	}
	
	/** Runs the launcher until it exits, failing if it stops first. */
	void RunToExit() throws Exception
	{
		assertFalse(Run(() -> m_Activity.m_UpdateManager == null));
	}
	
	/** Runs a new launcher until its updater stops, and gives the state text it leaves. */
	String RunToError() throws Exception
	{
		m_Activity = null;
		assertTrue(Run(() -> m_Activity.m_UpdateManager == null));
		return m_Activity.m_TextState.getText().toString();
	}
	
	Intent GameIntent()
	{
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(mssjNativeActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
	
	boolean StateSeen(String prefix)
	{
		for (String state : m_States)
		{
			if (state.startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}
	
	@Test
	public void LauncherScreenChecksTheVersion() throws Exception
	{
		m_Server.PutVersion("xunyao_uc_1.0", "3", "mini,3", "line1\\nline2");
		Run(() -> m_States.contains("正在下载更新列表"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m_Activity.getRequestedOrientation());
		assertTrue((m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(13, m_Activity.m_Layout.getChildCount());
		assertEquals("当前进度", m_Activity.m_TextLeft1.getText().toString());
		assertEquals("总进度", m_Activity.m_TextLeft2.getText().toString());
		assertEquals("line1\nline2", m_Activity.m_TextNews.getText().toString());
		assertEquals("当前版本：1\n最新版本：3", m_Activity.m_TextVersion.getText().toString());
	}
}

/*
 * Builds the launcher activity against a loopback UpdateServer and drives the main looper until a
 * given condition holds, recording each new state text along the way. Each test first lays down a
 * cache in the external files folder plus the server's version.txt, ziplist.txt and packages. It
 * then checks what the launcher started, wrote or requested. The launcher leaves through
 * System.exit, which ExitTrap turns into an exception that Run catches. A launcher that only drops
 * its updater is treated as stopped on an error.
 */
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
	/**
	 * This intent is given to the next launcher that is built; null leaves Robolectric's default
	 * intent.
	 */
	Intent				m_Intent = null;
	/**
	 * When this is null, Run builds a new launcher; otherwise Run keeps driving this one.
	 */
	mssjProxyActivity	m_Activity = null;
	/**
	 * Holds state texts in the order seen, each change once, because consecutive repeats are
	 * dropped.
	 */
	List<String>		m_States = new ArrayList<String>();
	
	@Before
	public void SetUp() throws Exception
	{
		m_Context = RuntimeEnvironment.getApplication();
		m_Server = new UpdateServer();
		// AndroidClass reads these static URLs, so they must be set before any launcher is built.
		AndroidClass.m_strVersionURL = m_Server.URL("version.txt");
		AndroidClass.m_strPostURL = m_Server.URL("clientinfo");
		m_SavePath = m_Context.getExternalFilesDir(null);
		// The trap is installed for each test and removed in TearDown, since the launcher ends
		// with System.exit.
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
		// Parent folders are created so nested names such as old/old.txt work.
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
		// This is the same package type as the bundled assets.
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
		// Sets a ten-second wall-clock limit; on failure, the message lists the states seen so
		// far.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out; states: " + m_States);
			}
			// The sleep lets the launcher's background downloads make progress between looper
			// steps.
			Thread.sleep(5);
			try
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			catch (ExitTrap.Exit e)
			{
				// An exit thrown from a main-looper task ends the run with false.
				return false;
			}
			finally
			{
				// This sits in finally so the state left when the launcher exits is recorded too.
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
		// The condition also returns true if the updater stops without exiting, so assertFalse
		// requires the exit to come first.
		assertFalse(Run(() -> m_Activity.m_UpdateManager == null));
	}
	
	/** Runs a new launcher until its updater stops, and gives the state text it leaves. */
	String RunToError() throws Exception
	{
		// This forces a new launcher, while the cache and server files from earlier steps stay.
		m_Activity = null;
		assertTrue(Run(() -> m_Activity.m_UpdateManager == null));
		return m_Activity.m_TextState.getText().toString();
	}
	
	Intent GameIntent()
	{
		// Taking the intent off the queue means each started activity is read only once.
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
		// With no cache, the current version shown is the bundled 1. The news text holds a
		// backslash followed by n, which the launcher must show as a line break.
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
	
	@Test
	public void StartsTheGameWhenUpToDate() throws Exception
	{
		// The cache and server are both at version 5, so the launcher goes straight to the game.
		WriteCacheVersion("5");
		m_Server.PutVersion("xunyao_uc_1.0", "5", "mini,5", "news");
		// Prefs saved under the game activity's class name must be copied into the package-named
		// prefs, for all three value types.
		m_Context.getSharedPreferences("com.obbenex.mssj.mssjNativeActivity", Context.MODE_PRIVATE).edit()
				.putString("name", "player").putInt("level", 7).putFloat("volume", 0.5f).commit();
		m_Intent = new Intent(m_Context, mssjProxyActivity.class).putExtra("arg", "value");
		RunToExit();
		Intent intent = GameIntent();
		// The game intent must carry this flag bit and the extras the launcher was started with.
		assertEquals(0x10000, intent.getFlags() & 0x10000);
		assertEquals("value", intent.getStringExtra("arg"));
		SharedPreferences prefs = m_Context.getSharedPreferences(m_Context.getPackageName(), Context.MODE_PRIVATE);
		assertEquals("player", prefs.getString("name", null));
		assertEquals(7, prefs.getInt("level", 0));
		assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
		// the package's prefs are no longer empty: nothing more is copied
		m_Context.getSharedPreferences("com.obbenex.mssj.mssjNativeActivity", Context.MODE_PRIVATE).edit()
				.putString("name", "other").commit();
		mssjProxyActivity.copyPlayerPrefs(m_Context, new String[] { "com.obbenex.mssj.mssjNativeActivity" });
		assertEquals("player", prefs.getString("name", null));
	}
	
	@Test
	public void UpdatesResourcesPackageByPackage() throws Exception
	{
		// The cache is at 2 and the server at 4. Of the ziplist rows (from, to, size), only 2 to 3
		// and 3 to 4 apply, so the total progress ends at zip2.length + zip3.length bytes; the
		// rows for 1 and 4 are never fetched.
		WriteCacheVersion("2");
		m_Server.PutVersion("xunyao_uc_1.0", "4", "mini,4", "news");
		// The ../outside.txt entry must not be written outside the save folder.
		byte[] zip2 = UpdateServer.Zip("localversion", "3", "a.txt", "A", "b/c.txt", "C", "../outside.txt", "X");
		// These are deflated entries whose sizes follow the data. b/c.txt gets empty content,
		// after which the test expects no b folder.
		byte[] zip3 = UpdateServer.ZipWithDescriptors("localversion", "4", "a.txt", "AA", "b/c.txt", "");
		m_Server.Put("2.zip", zip2);
		m_Server.Put("3.zip", zip3);
		m_Server.Put("ziplist.txt", "1,2,50\n2,3," + zip2.length + "\n3,4," + zip3.length + "\n4,5,70\n");
		RunToExit();
		GameIntent();
		assertEquals("4", ReadCache("localversion"));
		assertEquals("AA", ReadCache("a.txt"));
		assertFalse(new File(m_SavePath, "b").exists());
		assertFalse(new File(m_SavePath.getParentFile(), "outside.txt").exists());
		assertFalse(new File(m_SavePath, "2.zip").exists());
		assertTrue(m_States.toString(), m_States.contains("正在下载资源包"));
		assertTrue(m_States.toString(), StateSeen("正在解开资源包(已处理："));
		assertTrue(m_Activity.m_TextRight2.getText().toString().endsWith("/" + (zip2.length + zip3.length) + "B"));
	}
	
	@Test
	public void AsksBeforeALargeDownloadOnMobileData() throws Exception
	{
		WriteCacheVersion("2");
		m_Server.PutVersion("xunyao_uc_1.0", "3", "mini,3", "news");
		// The listed size, not 2.zip's real size, is what triggers the question: 3200000 bytes are
		// shown as 3MB.
		m_Server.Put("ziplist.txt", "2,3,3200000\n");
		m_Server.Put("2.zip", UpdateServer.Zip("localversion", "3"));
		// Exit game
		assertTrue(Run(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前不是WiFi网络，本次更新需要下载3MB", shadowOf(dialog).getMessage().toString());
		// back leaves the choice open
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// The negative button exits without starting the game and without fetching 2.zip.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RunToExit();
		assertNull(shadowOf(m_Activity).getNextStartedActivity());
		assertFalse(m_Server.m_Requests.contains("2.zip"));
		// Update
		ShadowAlertDialog.reset();
		m_Activity = null;
		assertTrue(Run(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunToExit();
		GameIntent();
		assertEquals("3", ReadCache("localversion"));
	}
	
	@Test
	public void DownloadsAndInstallsANewApk() throws Exception
	{
		// This APK name differs from the bundled one. The launcher must download it into the save
		// folder, ask the system to install it, and drop its updater.
		m_Server.PutVersion("xunyao_uc_2.0", "3", "mini,3", "news");
		m_Server.Put("xunyao_uc_2.0.apk", "apk");
		// peek leaves the intent queued for the next line to take.
		assertTrue(Run(() -> shadowOf(m_Activity).peekNextStartedActivity() != null));
		Intent install = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + m_SavePath + "/xunyao_uc_2.0.apk", install.getData().toString());
		assertEquals("apk", ReadCache("xunyao_uc_2.0.apk"));
		assertNull(m_Activity.m_UpdateManager);
	}
	
	@Test
	public void EmptiesAnOutdatedCacheAndUnpacksTheFirstPackage() throws Exception
	{
		WriteCacheVersion("1");
		WriteCache("common.config", "kept");
		WriteCache("old/old.txt", "old");
		// The cache is emptied except for common.config, and the bundled first.zip is unpacked
		// with minimarker written. After that, only 1.zip is fetched.
		m_Server.PutVersion("xunyao_uc_1.0", "9", "mini,2", "news");
		m_Server.Put("ziplist.txt", "1,2,10\n2,9,10\n");
		m_Server.Put("1.zip", UpdateServer.Zip("localversion", "2", "b.txt", "B"));
		RunToExit();
		GameIntent();
		assertEquals("kept", ReadCache("common.config"));
		assertFalse(new File(m_SavePath, "old").exists());
		assertEquals("mini", ReadCache("packagetype"));
		assertEquals("mini", ReadCache("minimarker"));
		assertEquals("first package\n", ReadCache("data/first.txt"));
		assertTrue(m_States.toString(), StateSeen("正在解开初始资源包(已处理："));
		// minimarker picks version 2 of versionmini over version 9
		assertEquals("2", ReadCache("localversion"));
		assertEquals("B", ReadCache("b.txt"));
		assertFalse(m_Server.m_Requests.contains("2.zip"));
	}
	
	@Test
	public void MiniRequestPicksTheTargetVersionOnce() throws Exception
	{
		WriteCacheVersion("2");
		WriteCache("minimarker", "mini");
		WriteCache("minirequest", "full");
		// minirequest names full, so the target is full's 3 rather than mini's 2. Only 2.zip is
		// fetched, and minirequest is deleted so the choice is made only once.
		m_Server.PutVersion("xunyao_uc_1.0", "9", "mini,2,full,3", "news");
		m_Server.Put("ziplist.txt", "2,3,10\n3,9,10\n");
		m_Server.Put("2.zip", UpdateServer.Zip("localversion", "3"));
		RunToExit();
		GameIntent();
		assertEquals("3", ReadCache("localversion"));
		assertFalse(new File(m_SavePath, "minirequest").exists());
		assertEquals("mini", ReadCache("minimarker"));
	}
	
	@Test
	public void ShowsWhatStoppedTheUpdate() throws Exception
	{
		// Without a news line, version.txt is refused, and the state text names the file.
		m_Server.PutVersion("xunyao_uc_1.0", "3", "mini,3", null);
		assertEquals("下载没有完成(version.txt)", RunToError());
		
		WriteCacheVersion("2");
		m_Server.PutVersion("xunyao_uc_1.0", "3", "mini,3", "news");
		// No row starts at the cached version 2, so the error names ziplist.txt.
		m_Server.Put("ziplist.txt", "5,6,10\n");
		assertEquals("下载没有完成(ziplist.txt)", RunToError());
		
		m_Server.Put("ziplist.txt", "2,3,10\n");
		// The server's 404 shows up as a FileNotFoundException carrying the package URL.
		assertEquals("下载文件读写错误(2.zip)\njava.io.FileNotFoundException: " + m_Server.URL("2.zip"), RunToError());
		
		m_Server.Put("2.zip", "not a zip");
		assertEquals("解开资源包出错(2.zip)\ninvalid zip", RunToError());
		
		// a localversion that the removal leaves: a folder holding a kept version.txt
		new File(m_SavePath, "packagetype").delete();
		new File(m_SavePath, "localversion").delete();
		WriteCache("localversion/version.txt", "kept");
		assertEquals("删除旧版本资源出错(version.txt)\n", RunToError());
	}
	
	@Test
	public void ReportsTheDevice() throws Exception
	{
		TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSimOperator("46000");
		m_Server.PutVersion("xunyao_uc_1.0", "3", "mini,3", "news");
		// Runs until the first form arrives; the return value is not needed here.
		Run(() -> !m_Server.m_Posts.isEmpty());
		Map<String, String> form = new HashMap<String, String>();
		for (String field : m_Server.m_Posts.get(0).split("&"))
		{
			// Splitting with a limit of 2 keeps any further = inside the value.
			String[] pair = field.split("=", 2);
			form.put(pair[0], URLDecoder.decode(pair[1], "utf-8"));
		}
		DisplayMetrics metrics = new DisplayMetrics();
		m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		assertEquals("0", form.get("sys"));
		assertEquals(Build.CPU_ABI, form.get("cpu"));
		assertTrue(form.get("memory"), form.get("memory").matches("\\d+/\\d+"));
		assertEquals(Build.BOARD + " " + Build.MODEL, form.get("os"));
		assertEquals("46000", form.get("simoperator"));
		assertTrue(form.containsKey("ip"));
		assertEquals("860000000000001", form.get("imei"));
		assertEquals("309", form.get("platform"));
		// The screen size is sent as width/height in pixels of the default display.
		assertEquals(metrics.widthPixels + "/" + metrics.heightPixels, form.get("screensize"));
		assertTrue(form.get("time"), form.get("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}

/*
 * Runs one launcher against a real update server from the command line. It prints each new state
 * and version text, presses Update on any dialog that shows, and stops when the launcher exits or
 * its updater stops. If the launcher started the game activity, it starts that activity and prints
 * the results of the bridge's first calls.
 */
package com.obbenex.mssj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the launcher against an update server, doing the host's part and no more, then the
  * game's first calls to the bridge; not part of the default test run:
  * mvn -B test -Dtest=LauncherExample -Dmssj.versionurl=http://127.0.0.1:8000/version.txt
  * (and -Dmssj.posturl=… for the device report) */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample
{
	@Test
	public void Run() throws Exception
	{
		// These system properties override the URLs; without them, the launcher's built-in URLs
		// are kept.
		AndroidClass.m_strVersionURL = System.getProperty("mssj.versionurl", AndroidClass.m_strVersionURL);
		AndroidClass.m_strPostURL = System.getProperty("mssj.posturl", AndroidClass.m_strPostURL);
		mssjProxyActivity launcher = Robolectric.buildActivity(mssjProxyActivity.class).setup().get();
		String shown = "";
		ExitTrap.Install();
		try
		{
			while (launcher.m_UpdateManager != null)
			{
				Thread.sleep(10);
				// This moves the looper clock on by 100 ms so delayed posts fall due, while the
				// sleep above gives background threads time to work.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				String text = launcher.m_TextState.getText() + " | " + launcher.m_TextVersion.getText().toString().replace('\n', ' ');
				if (!text.equals(shown))
				{
					System.out.println(text);
					shown = text;
				}
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing())
				{
					System.out.println(shadowOf(dialog).getMessage() + ": Update");
					// This plays the host's part: every dialog that shows is answered with its
					// positive button.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			}
			System.out.println("the updater stopped");
		}
		catch (ExitTrap.Exit e)
		{
			System.out.println("the launcher exits");
		}
		finally
		{
			ExitTrap.Remove();
		}
		Intent started = shadowOf(launcher).getNextStartedActivity();
		System.out.println("started: " + started);
		if (started != null && mssjNativeActivity.class.getName().equals(started.getComponent().getClassName()))
		{
			Robolectric.buildActivity(mssjNativeActivity.class, started).setup();
			// From here on, the bridge's log lines print to standard output next to the call
			// results.
			ShadowLog.stream = System.out;
			System.out.println("Init: " + AndroidClass.Init());
			System.out.println("Login: " + AndroidClass.Login());
			System.out.println("PlatformID: " + AndroidClass.PlatformID());
			System.out.println("DataPath: " + AndroidClass.DataPath());
		}
	}
}

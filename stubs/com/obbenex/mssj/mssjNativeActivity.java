/* Stand-in for the game's Unity activity, which the engine's build supplies: it makes itself
 * UnityPlayer.currentActivity, as the engine's player does, and nothing else. */
package com.obbenex.mssj;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class mssjNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}

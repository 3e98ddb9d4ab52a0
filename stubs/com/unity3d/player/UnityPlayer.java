/* Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): only the members
 * that the bridge calls. The engine itself is not rebuilt here. */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity = null;
	
	/** The engine hands the message to the named method of the named game object's scripts;
	  * this stand-in logs them. */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.d("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}

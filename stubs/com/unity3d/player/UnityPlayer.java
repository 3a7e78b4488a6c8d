package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: each message sent to the engine
 * is written as one log line (tag "Unity") naming the game object, the method and the text.
 */
public class UnityPlayer
{
	public static void UnitySendMessage (String a_GameObjectName, String a_MethodName, String a_Text)
	{
		Log.i ("Unity", a_GameObjectName + "." + a_MethodName + " (\"" + a_Text + "\")");
	}
}

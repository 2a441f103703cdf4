package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, the host engine that no registry serves: it logs each message that
 * Java sends to the game's scripts, so that a run shows what they would get.
 */
public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}

package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Play Games' client: sign-in and the game's server are hosts, not rebuilt here.
 * A connection succeeds when the device holds a Google account and otherwise fails offering the
 * sign-in screen's Intent; scores and achievements are logged; each screen is an Intent naming it.
 */
public class GamesClient
{
	public interface ConnectionListener
	{
		void onConnected();
		void onConnectionFailed(Intent signInScreen);
	}

	public static final String TAG = "GamesClient";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
	private final Context _context;
	private final ConnectionListener _listener;
	private boolean _connected;

	public GamesClient(Context context, ConnectionListener listener)
	{
		_context = context;
		_listener = listener;
	}

	public void connect()
	{
		_connected = AccountManager.get(_context).getAccountsByType("com.google").length > 0;
		if (_connected)
			_listener.onConnected();
		else
			_listener.onConnectionFailed(new Intent("com.google.android.gms.games.SIGN_IN"));
	}

	public void disconnect()
	{
		_connected = false;
	}

	public boolean isConnected()
	{
		return _connected;
	}

	public void signOut()
	{
		Log.i(TAG, "signOut");
	}

	public void submitScore(String leaderboardId, long score)
	{
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
	}

	public void unlockAchievement(String achievementId)
	{
		Log.i(TAG, "unlockAchievement " + achievementId);
	}

	public Intent getLeaderboardIntent(String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public Intent getAllLeaderboardsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}

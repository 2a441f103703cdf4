/*
 * Wraps one GamesClient for an activity: onStart connects without user action, onStop disconnects,
 * and beginUserInitiatedSignIn marks the next connect as user-begun. When a user-begun connect
 * fails, the client's sign-in screen is started under RC_SIGN_IN, and the activity must pass its
 * results to onActivityResult. Any other failure reaches the listener as onSignInFailed. setup
 * must run before the other calls, because it creates the client.
 */
package com.telnelin.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.GamesClient;

/**
 * Keeps an activity's Play Games client signed in: it connects quietly on start, and when a
 * sign-in that the user began fails, it shows the sign-in screen that the games client offers.
 */
public class GameHelper implements GamesClient.ConnectionListener
{
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;
	// Request code of the sign-in screen; it clashes with none of the activity's own codes.
	static final int RC_SIGN_IN = 9001;

	private final Activity _activity;
	private GameHelperListener _listener;
	private GamesClient _games_client;
	/**
	 * Set by beginUserInitiatedSignIn and cleared by the next connect outcome. _resolving stays
	 * set while this helper's sign-in screen is showing.
	 */
	private boolean _user_initiated;
	private boolean _resolving;
	private boolean _debug;
	private String _tag = "GameHelper";

	public GameHelper(Activity activity)
	{
		_activity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		_debug = enabled;
		_tag = tag;
	}

	public void setup(GameHelperListener listener, int clientsToUse)
	{
		_listener = listener;
		// Calling setup with clientsToUse lacking the CLIENT_GAMES bit leaves no client for the
		// other methods.
		if ((clientsToUse & CLIENT_GAMES) != 0)
			_games_client = new GamesClient(_activity, this);
	}

	public void onStart(Activity activity)
	{
		debugLog("onStart: automatic sign-in");
		_games_client.connect();
	}

	public void onStop()
	{
		debugLog("onStop");
		_games_client.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn");
		_user_initiated = true;
		_games_client.connect();
	}

	public void signOut()
	{
		debugLog("signOut");
		_games_client.signOut();
		_games_client.disconnect();
	}

	public boolean isSignedIn()
	{
		return _games_client.isConnected();
	}

	public GamesClient getGamesClient()
	{
		return _games_client;
	}

	public void onActivityResult(int request, int response, Intent data)
	{
		// Ignores results for other request codes and sign-in results it did not start.
		if (request != RC_SIGN_IN || !_resolving)
			return;
		_resolving = false;
		debugLog("sign-in screen result " + response);
		if (response == Activity.RESULT_OK)
			_games_client.connect();
		else
			_listener.onSignInFailed();
	}

	@Override
	public void onConnected()
	{
		debugLog("signed in");
		_user_initiated = false;
		_listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(Intent signInScreen)
	{
		debugLog("connection failed, user initiated: " + _user_initiated);
		if (_user_initiated)
		{
			_user_initiated = false;
			_resolving = true;
			_activity.startActivityForResult(signInScreen, RC_SIGN_IN);
			return;
		}
		// Failures of automatic sign-in never show the screen.
		_listener.onSignInFailed();
	}

	private void debugLog(String msg)
	{
		if (_debug)
			Log.d(_tag, "GameHelper: " + msg);
	}
}

/*
 * Hosts the Unity player and gives Unity Java entry points for Google Play game services, license
 * checks, billing and the device's Google accounts. onCreate publishes the instance in
 * currentInstance, builds one Handler on the main thread, and hands that Handler to the billing,
 * game-service, share and utility bridges. Game-service calls are posted to that Handler, so they
 * run on the UI thread whatever thread Unity calls from. Lifecycle events and activity results are
 * forwarded to GameHelper and to the bridges' singletons, and billing gets the first claim on each
 * activity result.
 */
package com.telnelin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.telnelin.billing.BillingUnityInterface;
import com.telnelin.games.GameServiceInterface;
import com.telnelin.lib.UtilsInterface;
import com.telnelin.share.ShareInterface;
import com.telnelin.utils.GameHelper;
import com.telnelin.utils.UnityHelper;
import com.google.android.vending.licensing.LicenseChecker;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity implements
		GameHelper.GameHelperListener, LicenseChecker.ILicenseCheckListener
{
	/**
	 * Set first thing in onCreate. It is null until the activity is created, and each later
	 * instance replaces it.
	 */
	static public MainActivity currentInstance;
	private Handler _handler;
	private GameHelper _game_helper;
	private UnityHelper _license_unity;
	
	static final String TAG = "TAG";


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		currentInstance = this;
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it is bound to the main thread's looper, and every Runnable
		// posted below runs there.
		_handler = new Handler();
		_game_helper = new GameHelper(this);
		_game_helper.enableDebugLog(true, TAG);
		// Registers this activity as the GameHelperListener, so onSignInSucceeded and
		// onSignInFailed receive the sign-in outcome.
		_game_helper.setup(this, GameHelper.CLIENT_GAMES);
		// The bridges take the handler, so they are initialised after it. onStart, onStop and
		// onActivityResult depend on the currentInstance values these calls set.
		BillingUnityInterface.init(this, this, _handler);
		GameServiceInterface.init(this, _handler);
		ShareInterface.init(this, _handler);
		UtilsInterface.init(this, _handler);
		_license_unity = new UnityHelper(_handler, TAG);
	}

	////////////////////////////////////////////////////////////////
	//Licence
	public void checkLicense(String sender_name, String call_back, String allow_key, String dont_allow_key, String error_key)
	{
		// The sender is set before the check starts so that licenseResult has a Unity target for
		// the answer.
		_license_unity.setSenderName(sender_name, call_back);
		// These are static fields, so the keys stay in force for every later check until
		// checkLicense sets them again.
		LicenseChecker.RESULT_ALLOW = allow_key;
		LicenseChecker.RESULT_DONT_ALLOW = dont_allow_key;
		LicenseChecker.RESULT_ERROR = error_key;
		LicenseChecker.check(this, this);
	}

	@Override
	public void licenseResult(String result)
	{
		// Receives one of the three keys set in checkLicense and passes it unchanged to the Unity
		// callback.
		_license_unity.CallUnity(result);
	}

	////////////////////////////////////////////////////////////////
	//GameServiece
	
	@Override
	protected void onStart()
	{
		super.onStart();
		_game_helper.onStart(this);
		GameServiceInterface.currentInstance.onStart();
	}
	
	public void signIn()
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				_game_helper.beginUserInitiatedSignIn();
			}});
	}
	
	public void signOut()
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				_game_helper.signOut();
			}});
	}
	
	public boolean isSignedIn()
	{
		// Not posted: the answer is computed directly on the caller's thread.
		return _game_helper.isSignedIn();
	}
	
	public void submitScore(final String id, final long score)
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				_game_helper.getGamesClient().submitScore(id, score);
			}});
	}
	
	public void getLeaderboardIntent(final String id)
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				// This request code comes back through onActivityResult, which hands it to
				// GameHelper and GameServiceInterface only when billing does not claim it.
				startActivityForResult(_game_helper.getGamesClient().getLeaderboardIntent(id), 2222);
			}});
	}
	
	public void getAllLeaderboardsIntent()
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				startActivityForResult(_game_helper.getGamesClient().getAllLeaderboardsIntent(), 2224);
			}});
	}
	
	public void unlockAchievement(final String id)
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				_game_helper.getGamesClient().unlockAchievement(id);
			}});
	}
	
	public void getAchievementsIntent()
	{
		_handler.post(new Runnable(){
			@Override
			public void run()
			{
				startActivityForResult(_game_helper.getGamesClient().getAchievementsIntent(), 2223);
			}});
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_game_helper.onStop();
		GameServiceInterface.currentInstance.onStop();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data)
	{
		Log.d(TAG, "onActivityResult");
		// Billing is asked first. When it reports the result as handled, the superclass,
		// GameHelper and the game-service bridge never see it.
		if(!BillingUnityInterface.currentInstance.handleActivityResult(request, response, data))
		{
			super.onActivityResult(request, response, data);
			_game_helper.onActivityResult(request, response, data);
			GameServiceInterface.currentInstance.onActivityResult(request, response, data);
		}
		else
		{
			BillingUnityInterface.currentInstance.DebugLog( "onActivityResult handled by IABUtil.");
		}
			
	}


	@Override
	public void onSignInFailed()
	{
		Log.d(TAG, "onSignInFailed");
	}


	@Override
	public void onSignInSucceeded()
	{
		Log.d(TAG, "onSignInSucceeded");
	}    
	
	////////////////////////////////////////////////////////////////////////////////////////
	//GetAccount
	/**
	 * 端末に登録されているGoogleアカウントを全てを取得する
	 */
	public String getAccount()
	{
		 AccountManager manager = AccountManager.get(this);
		 // Joins the names of the com.google accounts with commas and no trailing comma. For
		 // accounts A and B, the loop appends A, then a comma because 1 > 0, then B, giving "A,B".
		 // With no accounts the result is an empty string.
		 Account[] acs = manager.getAccountsByType("com.google");
		 
	    StringBuffer buf = new StringBuffer();

		 
		 for (int i = 0; i < acs.length; i++)
		 {
			 buf.append(acs[i].name);
			 
			 if (acs.length - 1 > i)
			 {
				 buf.append(",");
			 }
		 }
		 
		 return buf.toString();
		 
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}	
	
}

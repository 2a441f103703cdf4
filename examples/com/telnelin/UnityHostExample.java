/*
 * Drives MainActivity under Robolectric the way Android and the game's scripts would, and the
 * tests in com.telnelin import its static helpers. registerHosts routes the licensing and billing
 * bind intents to the given services and adds Google accounts, and it runs before
 * startMainActivity in every use shown. Each later step queues work on the main looper, so logged
 * and answerScreens idle the looper before they read logs or answer screens. The printed
 * UnityPlayer.TAG entries show what the scripts would have been sent.
 */
package com.telnelin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.licensing.LicensingService;
import com.google.android.gms.games.GamesClient;
import com.telnelin.billing.BillingUnityInterface;
import com.telnelin.games.GameServiceInterface;
import com.telnelin.lib.UtilsInterface;
import com.telnelin.share.ShareInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the hosts' part once, as Android and the game's scripts would: it starts MainActivity,
 * calls each job that Unity reaches, answers the screens that the code starts (the store is
 * unpaid, so its purchase screen answers cancelled) and prints what UnityPlayer received.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * These carry the same action and package as the intents that LicenseChecker and IabHelper
	 * build when binding, so those binds reach the services registered here. The tests also pass
	 * these actions to declareActionUnbindable to make binding fail.
	 */
	static final Intent LICENSING = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
	static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	/** Hands the Play Store's stand-ins (licensing and the given billing service) to bindService and adds Google accounts. */
	static void registerHosts(IBinder billing, String... accounts)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				LICENSING, new ComponentName("com.android.vending", "LicensingService"), new LicensingService());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				BILLING, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// Accounts are of type com.google; with none, GamesTest expects a user-begun sign-in to go
		// through the sign-in screen instead of connecting.
		for (String name : accounts)
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	static MainActivity startMainActivity()
	{
		// setup() takes the activity through create, start and resume, and idling afterwards runs
		// the service-connection callbacks and other work posted during start.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** What was logged under the tag so far, in order; UnityPlayer.TAG gives what UnityPlayer received. */
	static List<String> logged(String tag)
	{
		// Idling first lets callbacks queued by earlier calls log before the log is read.
		ShadowLooper.idleMainLooper();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Answers every screen started since the last call with the given result. */
	static void answerScreens(MainActivity activity, int result)
	{
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = shadowOf(activity);
		// Plain started activities, such as share screens, get no result; draining them here means
		// the next call sees only new ones.
		for (Intent screen; (screen = shadow.getNextStartedActivity()) != null; )
			System.out.println("screen started: " + screen + " " + screen.getExtras());
		for (ShadowActivity.IntentForResult screen; (screen = shadow.getNextStartedActivityForResult()) != null; )
		{
			// The platform returns no result for a negative request code, so such screens are
			// skipped. With null data, a cancelled result reaches IabHelper as user cancelled and
			// GameHelper as a failed sign-in.
			if (screen.requestCode >= 0)
				shadow.receiveResult(screen.intent, result, null);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void run()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()), "player@example.com", "friend@example.com");
		MainActivity activity = startMainActivity();

		// The arguments are the receiving object, its method and the keys sent for allow, refusal
		// and error. MainActivityTest expects the unpaid store to answer with a refusal, so
		// DONT_ALLOW is the key sent here.
		activity.checkLicense("License", "OnLicense", "ALLOW", "DONT_ALLOW", "ERROR");
		activity.signIn();
		activity.submitScore("high_score", 1200);
		activity.unlockAchievement("first_win");
		activity.getLeaderboardIntent("high_score");
		// GameServiceInterface.currentInstance is set while the activity starts, as
		// MainActivityTest asserts.
		GameServiceInterface.currentInstance.getAllLeaderboardsIntent();
		GameServiceInterface.currentInstance.getAchievementsIntent();
		ShareInterface.plusShareActivity("https://example.com/ninja");
		ShareInterface.shareChooser("Share", "I won a ninja war");
		// Answers the leaderboard and achievement screens opened above.
		answerScreens(activity, Activity.RESULT_CANCELED);
		System.out.println("signed in: " + activity.isSignedIn() + ", " + GameServiceInterface.currentInstance.isSignedIn());
		System.out.println("accounts: " + activity.getAccount() + " / " + UtilsInterface.getAccount());
		System.out.println("version: " + UtilsInterface.getVersionName());

		BillingUnityInterface billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("Billing", "OnBilling", false, "Billing");
		// Idling lets setup's connection callback run, so the purchase below finds the service
		// connected.
		billing.startSetup("GAME_PUBLIC_KEY_BASE64");
		ShadowLooper.idleMainLooper();
		billing.purchase("coin_pack");
		answerScreens(activity, Activity.RESULT_CANCELED);
		billing.consume("potion");
		answerScreens(activity, Activity.RESULT_CANCELED);
		billing.dispose();
		// After dispose, BillingTest expects this purchase to be reported as
		// ASYNC_OPERATION_FAILED.
		billing.purchase("coin_pack");
		// The activity and the interface each hold their own sign-in state, so both sign out.
		activity.signOut();
		GameServiceInterface.currentInstance.signOut();
		ShadowLooper.idleMainLooper();
		System.out.println("signed in after signOut: " + activity.isSignedIn() + ", " + GameServiceInterface.currentInstance.isSignedIn());

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			// Only the tags that record what reached the scripts and the games client are printed.
			if (item.tag.equals(UnityPlayer.TAG) || item.tag.equals(GamesClient.TAG))
				System.out.println(item.tag + " received " + item.msg);
		}
	}
}

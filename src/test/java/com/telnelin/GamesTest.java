/*
 * Checks sign-in, scores, achievements and Play Games screens through both MainActivity and
 * GameServiceInterface.currentInstance, which the tests show keep separate sign-in states. With a
 * Google account registered, sign-in connects directly. Without one, GameHelper's user-begun path
 * shows the sign-in screen, and the screen's result decides the outcome. Each call is checked
 * through the logs under GamesClient.TAG and the screens started for a result.
 */
package com.telnelin;

import static com.telnelin.UnityHostExample.logged;
import static com.telnelin.UnityHostExample.registerHosts;
import static com.telnelin.UnityHostExample.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.games.GamesClient;
import com.telnelin.games.GameServiceInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
	@Test
	public void signInAndOutWithAnAccount()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()), "player@example.com");
		MainActivity activity = startMainActivity();
		GameServiceInterface games = GameServiceInterface.currentInstance;
		// Both sign out first, so the test then sees sign-in happen from a signed-out state.
		activity.signOut();
		games.signOut();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isSignedIn());
		assertFalse(games.isSignedIn());

		// Cleared so that only log lines from this sign-in are searched.
		ShadowLog.clear();
		activity.signIn();
		games.signIn();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isSignedIn());
		assertTrue(games.isSignedIn());
		assertTrue(logged(MainActivity.TAG).contains("onSignInSucceeded"));
	}

	@Test
	public void signInWithoutAnAccountGoesThroughTheSignInScreen()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()));
		MainActivity activity = startMainActivity();
		GameServiceInterface games = GameServiceInterface.currentInstance;
		assertFalse(games.isSignedIn());

		games.signIn();
		// A cancelled screen leaves the client disconnected.
		shadowOf(activity).receiveResult(signInScreen(activity), Activity.RESULT_CANCELED, null);
		assertFalse(games.isSignedIn());

		games.signIn();
		Intent screen = signInScreen(activity);
		// The account is added before the OK result, so the reconnect that the result triggers can
		// succeed.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
		assertTrue(games.isSignedIn());
		// Only the interface's client signed in; the activity's own state is unaffected.
		assertFalse(activity.isSignedIn());
	}

	private static Intent signInScreen(MainActivity activity)
	{
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Asserting the action confirms that the sign-in screen, not another, was started.
		assertEquals("com.google.android.gms.games.SIGN_IN", screen.intent.getAction());
		return screen.intent;
	}

	@Test
	public void scoresAchievementsAndScreensReachTheGamesClient()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()), "player@example.com");
		MainActivity activity = startMainActivity();
		GameServiceInterface games = GameServiceInterface.currentInstance;
		activity.submitScore("board", 42);
		games.submitScore("other_board", 7);
		activity.unlockAchievement("first_win");
		games.unlockAchievement("second_win");
		activity.getLeaderboardIntent("board");
		activity.getAchievementsIntent();
		activity.getAllLeaderboardsIntent();
		games.getLeaderboardIntent("other_board");
		games.getAllLeaderboardsIntent();
		games.getAchievementsIntent();
		ShadowLooper.idleMainLooper();

		assertEquals(List.of("submitScore board 42", "submitScore other_board 7",
				"unlockAchievement first_win", "unlockAchievement second_win"), logged(GamesClient.TAG));

		List<String> screens = new ArrayList<>();
		// Screens come off the shadow newest first, so inserting each at the front puts the list
		// in call order.
		for (ShadowActivity.IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			screens.add(0, screen.requestCode + " " + screen.intent.getAction().replace("com.google.android.gms.games.", "")
					+ " " + screen.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
		// The test expects request codes 2222 to 2224 from the activity and 3001 to 3003 from the
		// interface. Screens without a board carry no leaderboard extra, shown as null.
		assertEquals(List.of("2222 VIEW_LEADERBOARD board", "2223 VIEW_ACHIEVEMENTS null", "2224 VIEW_LEADERBOARDS null",
				"3001 VIEW_LEADERBOARD other_board", "3002 VIEW_LEADERBOARDS null", "3003 VIEW_ACHIEVEMENTS null"), screens);
	}
}

/*
 * Checks what starting MainActivity sets up and how checkLicense reports to the scripts. Before
 * each test the unpaid billing store and one Google account are registered, so the activity signs
 * in during start.
 */
package com.telnelin;

import static com.telnelin.UnityHostExample.registerHosts;
import static com.telnelin.UnityHostExample.startMainActivity;
import static com.telnelin.UnityHostExample.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingService;
import com.telnelin.billing.BillingUnityInterface;
import com.unity3d.player.UnityPlayer;
import com.telnelin.games.GameServiceInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void registerStandIns()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()), "player@example.com");
	}

	@Test
	public void startSetsUpTheScriptsInstancesAndSignsIn()
	{
		MainActivity activity = startMainActivity();
		// Starting the activity sets the static currentInstance fields of the activity and both
		// interfaces.
		assertSame(activity, MainActivity.currentInstance);
		assertNotNull(BillingUnityInterface.currentInstance);
		assertNotNull(GameServiceInterface.currentInstance);
		assertTrue(activity.isSignedIn());
		assertTrue(GameServiceInterface.currentInstance.isSignedIn());
	}

	@Test
	public void licenceCheckSendsTheStoresRefusal()
	{
		startMainActivity().checkLicense("License", "OnLicense", "yes", "no", "failed");
		// The licensing service registered by registerHosts answers with a refusal, so the no key
		// is sent, with an empty part after the colon.
		assertEquals(List.of("License.OnLicense(no:)"), logged(UnityPlayer.TAG));
	}

	@Test
	public void licenceCheckSendsTheErrorKeyWithoutTheStore()
	{
		// Binding fails, so LicenseChecker sends the error key before checkLicense returns.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(UnityHostExample.LICENSING.getAction());
		startMainActivity().checkLicense("License", "OnLicense", "yes", "no", "failed");
		assertEquals(List.of("License.OnLicense(failed:)"), logged(UnityPlayer.TAG));
	}
}

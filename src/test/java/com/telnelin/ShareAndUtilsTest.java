/*
 * Robolectric tests that call the static share and utility entry points while a MainActivity is
 * running, then check what reaches the activity and the device. Each test registers an in-app
 * billing host before starting the activity. After each share call, the test idles the main looper
 * before it reads the activity's next started Intent, so that anything posted to the looper has
 * run by then.
 */
package com.telnelin;

import static com.telnelin.UnityHostExample.registerHosts;
import static com.telnelin.UnityHostExample.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.plus.PlusShare;
import com.telnelin.lib.UtilsInterface;
import com.telnelin.share.ShareInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareAndUtilsTest
{
	@Test
	public void sharesStartTheirScreens()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()));
		MainActivity activity = startMainActivity();
		ShareInterface.plusShareActivity("https://example.com/ninja");
		ShadowLooper.idleMainLooper();
		// The Google+ share is started for a result, so it is read from the queue of for-result
		// starts.
		ShadowActivity.IntentForResult plus = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, plus.requestCode);
		assertEquals(Intent.ACTION_SEND, plus.intent.getAction());
		assertEquals("com.google.android.apps.plus", plus.intent.getPackage());
		assertEquals(Uri.parse("https://example.com/ninja"), plus.intent.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));

		ShareInterface.shareChooser("Share it", "I won");
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the real share Intent, so type and text are checked on that inner
		// Intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share it", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("text/plain", share.getType());
		assertEquals("I won", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void accountsAndVersionComeFromTheDevice()
	{
		registerHosts(new InAppBillingService(RuntimeEnvironment.getApplication()));
		MainActivity activity = startMainActivity();
		// A device with no accounts gives an empty string from both the activity and the static
		// accessor.
		assertEquals("", activity.getAccount());
		assertEquals("", UtilsInterface.getAccount());
		// The two Google accounts are added to the same AccountManager that the activity queries.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("a", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("b", "com.google"));
		// Two accounts come back joined by a comma in the order they were added, here "a,b".
		assertEquals("a,b", activity.getAccount());
		assertEquals("a,b", UtilsInterface.getAccount());
		assertEquals("4.94", UtilsInterface.getVersionName());
	}
}

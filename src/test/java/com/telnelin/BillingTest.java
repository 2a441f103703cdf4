/*
 * Runs MainActivity's billing through BillingUnityInterface against a store bound in the Play
 * Store's place and checks the messages sent to UnityPlayer. The store's purchases are signed with
 * a key pair made once per class, and start hands that key's public half to setup, so IabHelper's
 * verify accepts what the test signs and rejects anything else. Each test starts the activity
 * afresh and idles the looper, so that setup, the inventory query and the purchase screens'
 * results run before logged reads the log.
 */
package com.telnelin;

import static com.telnelin.UnityHostExample.registerHosts;
import static com.telnelin.UnityHostExample.startMainActivity;
import static com.telnelin.UnityHostExample.logged;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.telnelin.billing.BillingUnityInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private static KeyPair storeKeys;
	private MainActivity activity;
	private BillingUnityInterface billing;

	/** The store made paid by test code: it owns what the test buys, signed with the test's key. */
	static class PaidStore extends InAppBillingService
	{
		PaidStore()
		{
			super(RuntimeEnvironment.getApplication());
		}

		/** Owns the SKU and returns what its purchase screen answers. */
		Intent own(String sku)
		{
			// Using owned.size() makes each call's token differ; for example, the first item owned
			// gets token-sword-0.
			String token = "token-" + sku + "-" + owned.size();
			String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
			owned.put(sku, new String[] {token, data, sign(data)});
			// These extras are the ones IabHelper.handleActivityResult reads from a purchase
			// screen's result.
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", sign(data));
		}
	}

	@BeforeClass
	public static void makeStoreKeys() throws Exception
	{
		storeKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	static String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(storeKeys.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP gives a single line, and IabHelper decodes with DEFAULT, which accepts it.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			// Any signing failure fails the test.
			throw new AssertionError(e);
		}
	}

	private void start(IBinder store)
	{
		registerHosts(store);
		activity = startMainActivity();
		billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("Shop", "OnShop", true, "Shop");
		// Setup must use this key for the signed purchases to verify.
		billing.startSetup(Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		ShadowLooper.idleMainLooper();
	}

	private void answerPurchaseScreen(int result, Intent data)
	{
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Checks that the latest screen started for a result is the store's purchase screen.
		assertEquals(InAppBillingService.PURCHASE_SCREEN, screen.intent.getAction());
		shadowOf(activity).receiveResult(screen.intent, result, data);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unpaidStoreSupportsBillingButSellsNothing()
	{
		start(new InAppBillingService(RuntimeEnvironment.getApplication()));
		billing.purchase("shield");
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		billing.dispose();
		billing.purchase("shield");
		assertEquals(List.of("Shop.OnShop(SUPPORT_OK:)", "Shop.OnShop(END_INVENTORY:)",
				"Shop.OnShop(RESULT_PURCHASE_USER_CANCELED:shield)", "Shop.OnShop(ASYNC_OPERATION_FAILED:)"), logged(UnityPlayer.TAG));
	}

	@Test
	public void setupWithoutTheStoreSendsSupportNot()
	{
		// bindService then returns false, so IabHelper reports billing unavailable synchronously;
		// the store is null because it is never bound.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(UnityHostExample.BILLING.getAction());
		start(null);
		assertEquals(List.of("Shop.OnShop(SUPPORT_NOT:)"), logged(UnityPlayer.TAG));
	}

	@Test
	public void paidStoreBuysConsumesAndChecksSignatures()
	{
		PaidStore store = new PaidStore();
		// Owned before setup, so the inventory query reports sword.
		store.own("sword");
		start(store);
		billing.purchase("shield");
		answerPurchaseScreen(Activity.RESULT_OK, store.own("shield"));
		// Potion is not owned, so the test expects its purchase screen first and then its
		// consumption.
		billing.consume("potion");
		answerPurchaseScreen(Activity.RESULT_OK, store.own("potion"));
		billing.consume("sword");
		ShadowLooper.idleMainLooper(); // the owned sword is consumed before the store sells it again
		answerPurchaseScreen(Activity.RESULT_OK, store.own("sword"));
		billing.purchase("bow");
		// The signature is valid for other data, so verify fails and the purchase is reported as
		// PURCHASE_FAILED.
		answerPurchaseScreen(Activity.RESULT_OK, store.own("bow").putExtra("INAPP_DATA_SIGNATURE", sign("forged")));
		assertEquals(List.of("Shop.OnShop(SUPPORT_OK:)", "Shop.OnShop(SUCCESS_INVENTORY:sword)", "Shop.OnShop(END_INVENTORY:)",
				"Shop.OnShop(PURCHASE_SUCCESS:shield)", "Shop.OnShop(CONSUME_SUCCESS:potion)",
				"Shop.OnShop(CONSUME_SUCCESS:sword)", "Shop.OnShop(PURCHASE_FAILED:bow)"), logged(UnityPlayer.TAG));
	}
}

/*
 * Talks to the Play Store billing service through IInAppBillingService. startSetup binds the
 * service and stores the connected interface in mService, which queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync then call directly, so those calls need setup to have
 * connected and dispose not to have run. A purchase spans two calls: launchPurchaseFlow records
 * the request code and listener, and handleActivityResult, given the screen's result by the
 * activity, uses them once. Purchases read from the service must pass verify against the app's
 * public key before they are accepted. Failures come back as IabResult codes, and this class's own
 * codes are negative.
 */
package com.telnelin.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Speaks version 3 of the Play Store's in-app billing service for in-app items: setup, the
 * inventory of owned items, the purchase flow and consumption. Every purchase's signature is
 * verified against the app's public key. Calls run on the caller's thread; their listeners are
 * called before they return, but for setup, which waits for the service connection.
 */
public class IabHelper
{
	/**
	 * Any other service code passes through unchanged into IabResult and counts as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	/**
	 * The application context keeps no activity alive and binds on behalf of the app.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * This is null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Holds the state of the one outstanding purchase; a second launchPurchaseFlow before its
	 * result replaces both fields.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = (IInAppBillingService) service.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				IabResult result;
				try
				{
					// Asks for API version 3 and in-app items. For example, a response of 3
					// becomes a failed IabResult carrying 3.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Cleared so that dispose does not unbind a connection that was never bound; the
			// listener is called synchronously with BILLING_UNAVAILABLE.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		// Unbinds only when a bind succeeded. Nulling the purchase listener makes
		// handleActivityResult ignore any later purchase result.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try
		{
			String continueToken = null;
			// Pages through owned items: each call passes the previous page's continuation token,
			// starting with null, and the loop stops when a page returns no token or an empty one.
			// Two pages mean two getPurchases calls, with every item merged into one Inventory.
			do
			{
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt("RESPONSE_CODE");
				// A non-OK page ends the query with that code, and the listener gets a null
				// inventory even if earlier pages were read.
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					result = new IabResult(response, "Error refreshing inventory.");
					break;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are parallel, with item i signed by signature i. An item that
				// fails verification is logged and left out without failing the query.
				for (int i = 0; i < data.size(); i++)
				{
					if (verify(data.get(i), signatures.get(i)))
						inv.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
					else
						logDebug("Purchase signature verification FAILED: " + data.get(i));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		logDebug("Constructing buy intent for " + sku);
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the screen starts so handleActivityResult can match its
			// result; when the service refuses, neither is stored.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// Cleared so that a later result with the same code is not delivered to this listener.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Takes the purchase screen's result; returns false for any other request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A mismatched request code or no pending purchase returns false, so the caller can route
		// the result elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the same result is handled only once and the
		// listener may start a new purchase.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Checks run in this order: cancelled, then any other non-OK result or missing data, then
		// the service's RESPONSE_CODE extra (0 when absent), then the signature, then the JSON.
		// For example, RESULT_OK with RESPONSE_CODE 7 yields IabResult 7 and no purchase.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		else if (data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		else if (!verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")))
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		// Returns true for every result it handles, failures included.
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		IabResult result;
		try
		{
			// Consumes by purchase token, and the service's code is returned as is.
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
		listener.onConsumeFinished(purchase, result);
	}

	/** Whether the signature is the app's key's SHA1withRSA signature of the data. */
	boolean verify(String signedData, String signature)
	{
		if (signedData == null || signature == null)
			return false;
		try
		{
			// The key is decoded on each call. Bad Base64 throws IllegalArgumentException, which
			// is caught below as a failed check.
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// The signature covers the UTF-8 bytes of the purchase JSON exactly as received.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			logDebug("Signature verification error: " + e);
			return false;
		}
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}

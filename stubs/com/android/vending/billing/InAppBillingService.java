package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, a host that is not rebuilt here. It
 * answers unpaid: billing is supported, nothing is owned, a purchase gets a buy intent for the
 * store's purchase screen, and the consumption of an unknown token is refused.
 */
public class InAppBillingService extends Binder implements IInAppBillingService
{
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context _context;
	/** Owned items by SKU: purchase token, purchase data, signature. Nothing here adds to it. */
	protected final Map<String, String[]> owned = new LinkedHashMap<>();

	public InAppBillingService(Context context)
	{
		_context = context;
		attachInterface(this, DESCRIPTOR);
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (owned.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return answer;
		}
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : owned.values())
		{
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.values().removeIf(purchase -> purchase[0].equals(purchaseToken)) ? OK : ITEM_NOT_OWNED;
	}
}

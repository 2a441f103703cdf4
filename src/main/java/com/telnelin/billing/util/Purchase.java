package com.telnelin.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data (JSON) that the billing service signed.
 */
public class Purchase
{
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() { return mSku; }
	String getToken() { return mToken; }
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}

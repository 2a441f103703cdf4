package com.telnelin.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns, as queried by IabHelper.
 */
public class Inventory
{
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }
}

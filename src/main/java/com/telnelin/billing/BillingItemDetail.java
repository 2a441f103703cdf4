/*
 * Pairs a SKU ID, set at construction, with an isConsume flag.
 */
package com.telnelin.billing;

public class BillingItemDetail
{
	public String skuID;
	public boolean isConsume;
	public BillingItemDetail(String sku_id){skuID = sku_id;}
}

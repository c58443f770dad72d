/*
 * Parses one product's JSON in the constructor into three final fields that the getters return
 * unchanged. A missing key or a value of the wrong type makes the constructor throw JSONException.
 */
package com.brinovan.popbugs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an in-app product, read from the store's SKU JSON.
 */
public class SkuDetails
{
	private final String productId;
	private final long priceAmountMicros;
	private final String currencyCode;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject sku = new JSONObject(json);
		this.productId = sku.getString("productId");
		// The price is in millionths of the currency unit, so 1990000 means 1.99.
		this.priceAmountMicros = sku.getLong("price_amount_micros");
		this.currencyCode = sku.getString("price_currency_code");
	}

	public String getProductId()
	{
		return this.productId;
	}

	public long getPriceAmountMicros()
	{
		return this.priceAmountMicros;
	}

	public String getCurrencyCode()
	{
		return this.currencyCode;
	}
}

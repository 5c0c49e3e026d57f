/*
 * Copies a billing SkuDetails into plain fields, turning its display strings into byte arrays in
 * the given charset.
 */
package com.garbevel.nsGooglePlay

import com.android.billingclient.api.SkuDetails
import java.nio.charset.Charset

class NsItemInfo(s: SkuDetails, charset: Charset = localizedItemsEncoding) {
	var productID: String = s.sku
	var type: String = s.type
	var price = s.price.toByteArray(charset)
	var title = s.title.toByteArray(charset)
	var description = s.description.toByteArray(charset)
	var currencyCode = s.priceCurrencyCode.toByteArray(charset)
	/**
	 * Stays numeric: price in millionths of the currency unit, for example 1990000 for 1.99.
	 */
	var priceMicros = s.priceAmountMicros
}

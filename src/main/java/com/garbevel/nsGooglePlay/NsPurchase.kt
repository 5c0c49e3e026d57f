/*
 * Snapshots a billing Purchase into fixed fields, pairing it with a caller-supplied signature
 * check result. Only the purchase JSON is re-encoded to bytes; identifiers, token and signature
 * stay Strings.
 */
package com.garbevel.nsGooglePlay

import com.android.billingclient.api.Purchase
import java.nio.charset.Charset

/**
 * signatureOk is never computed here; the caller decides it and passes it in.
 */
class NsPurchase(p: Purchase, val signatureOk: Boolean, charset: Charset = localizedItemsEncoding) {
    val orderID: String = p.orderId
    val packageID: String = p.packageName
    val productIds = p.skus.toTypedArray()
    val quantity = p.quantity
    val purchaseTime = p.purchaseTime
    val purchaseState = p.purchaseState
    val purchaseToken: String = p.purchaseToken
    val json = p.originalJson.toByteArray(charset)
    val signature: String = p.signature
    val isAcknowledged = p.isAcknowledged
    val isAutoRenewing = p.isAutoRenewing
	/**
	 * When accountIdentifiers is null, both account and profile ids become null.
	 */
	val obfuscatedAccountId = p.accountIdentifiers?.obfuscatedAccountId
	val obfuscatedProfileId = p.accountIdentifiers?.obfuscatedProfileId
}

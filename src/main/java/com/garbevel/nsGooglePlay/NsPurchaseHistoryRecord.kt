/*
 * Snapshots a PurchaseHistoryRecord into fixed fields, with the product ids copied into an array.
 */
package com.garbevel.nsGooglePlay

import com.android.billingclient.api.PurchaseHistoryRecord
import java.nio.charset.Charset

class NsPurchaseHistoryRecord(p: PurchaseHistoryRecord, charset: Charset = localizedItemsEncoding) {
    val productIds = p.skus.toTypedArray()
    val quantity = p.quantity
    val purchaseTime = p.purchaseTime
    val purchaseToken: String = p.purchaseToken
    /**
     * Only the JSON is encoded to bytes in the given charset; the signature stays a String.
     */
    val json = p.originalJson.toByteArray(charset)
    val signature: String = p.signature
}

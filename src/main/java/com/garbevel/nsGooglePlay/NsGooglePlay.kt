/*
 * Connects the Google Play Billing library to native code: the PascalCase methods start requests,
 * and each library callback is passed on to one of the external JNI functions with the response
 * code, debug message and converted records. Start must run first, because it builds the lateinit
 * billingClient that the other request methods use and sets the public key used to check purchase
 * signatures. Connection events set the available flag that IsSupported reports. Start sets inUse
 * and Stop clears it, which lets RequestPurchase drop a SKU query result that arrives after Stop.
 * Purchases from both the purchase listener and QueryPurchases go through verifyPurchases, which
 * pairs each one with the result of its signature check.
 */
package com.garbevel.nsGooglePlay

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.garbevel.nsengine.Loader
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.nio.charset.Charset

var TAG = "nsGooglePlay"
var localizedItemsEncoding = Charset.forName("UTF-8")

/**
 * Registered as the purchase listener and as the connection listener of the same billing client,
 * so every library event comes back to this instance.
 */
class NsGooglePlay : PurchasesUpdatedListener, BillingClientStateListener {
    // ************ Error ************** //

    object NsGooglePlayError {
        // custom error codes
        const val SKU_NOT_FOUND : Int = -1001
    }

    // Reconnect checks isInitialized, but the other methods assume Start has already assigned this
    // field.
    internal lateinit var billingClient : BillingClient
    // Holds Base64 text of an X.509-encoded RSA key; while it is empty, every signature check
    // returns false.
    private var publicKey : String = ""
    // Becomes true only on a successful setup result, and goes back to false on disconnect, failed
    // setup or Stop.
    private var available : Boolean = false
    // Checked only by the SKU query callback in RequestPurchase.
    private var inUse : Boolean = false

    // Lets errors made here, such as SKU_NOT_FOUND, go through the same handlers as results from
    // the library.
    private data class NsBillingResult(
        val responseCode: Int, val debugMessage: String
    )

    private fun getOk(result : NsBillingResult) : Boolean {
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }
    private fun getOk(result : BillingResult) : Boolean {
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }
    private fun getNsBillingResult(result : BillingResult) : NsBillingResult {
        val nsResult = NsBillingResult (
            result.responseCode,
            result.debugMessage
        )
        return nsResult
    }

    // Builds the client, starts connecting, and only then resolves the key, so a failure while
    // reading the key does not undo the connection.
    fun Start(fingerprint : String) : Int {
    	try {
            billingClient = BillingClient.newBuilder(Loader.get().activity)
                     .enablePendingPurchases()
                     .setListener(this)
                     .build()
            // The outcome arrives later in onBillingSetupFinished and is not returned here.
            if (!billingClient.isReady()) {
                billingClient.startConnection(this)
            }
            inUse = true


         // An empty argument means the key is read from the application's manifest meta-data under
         // com.garbevel.fingerprint; any other value is used as given.
         if (fingerprint.isEmpty()) {
                try {
                    val ctx = Loader.get().activity
                    val packageName: String = ctx.packageName
                    // GET_META_DATA is required to read the metadata bundle
                    val ai: ApplicationInfo = ctx.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    // If the manifest has no meta-data, metaData is null, and assigning it to a
                    // non-null Bundle throws; the catch below then leaves publicKey unchanged.
                    val appInfo: Bundle = ai.metaData

                    val publicKeyFromMetadata : String? = appInfo.getString("com.garbevel.fingerprint")
                    if (publicKeyFromMetadata != null) {
                        publicKey = publicKeyFromMetadata
                    } else {
                        publicKey = ""
                        Log.e(TAG, "Start failed to accuire public key fingerprint from metadata")
                    }
                } catch (ex:Exception) {
                    Log.e(TAG, "Start failed to accuire public key fingerprint from metadata with exception:" + ex)
                    ex.printStackTrace()
                }
            } else {
                publicKey = fingerprint
            }
        } catch (e : Throwable){
            Log.e(TAG, "Start failed with exception:" + e)
        }
    	// Always returns 0, whether or not building the client or reading the key failed; failures
    	// show up only in the log.
    	return 0
    }
    
    // Clearing inUse makes any RequestPurchase query still in flight return without starting a
    // purchase flow.
    fun Stop() {
        if (billingClient.isReady()) {
            billingClient.endConnection()
        }
        available = false
        inUse = false
    }

    fun IsSupported() : Boolean
    {
        return available
    }
    
    // Results go to onPendingPurchasesUpdated, not onPurchasesUpdated, along with the inApp flag
    // so native code can tell the two queries apart.
    fun QueryPurchases(inApp : Boolean) {
        billingClient.queryPurchasesAsync(if (inApp) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS) {result: BillingResult, purchases: List<Purchase> -> 
            hadlePendingPurchase(getNsBillingResult(result), purchases, inApp)
        }
    }

    // A null history list is passed to native code as null, not as an empty array.
    fun QueryPurchaseHistory(inApp : Boolean) {
        billingClient.queryPurchaseHistoryAsync(if (inApp) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
            ) {result: BillingResult, list: MutableList<PurchaseHistoryRecord>? -> 
                onGotPurchaseHistory(result.responseCode, result.debugMessage, list?.map{ NsPurchaseHistoryRecord(it) }?.toTypedArray(),  inApp)
            }
    }

    // Works in two asynchronous steps: it first fetches SKU details for the single id, then
    // launches the billing flow from the callback with the first detail found.
    fun RequestPurchase(productID: String, inApp : Boolean, obfuscatedAccountId: String, obfuscatedProfileId: String)
    {
        // query sku info first
        val skuDetailsParams = SkuDetailsParams.newBuilder()
        .setSkusList(mutableListOf(productID))
        .setType(if (inApp) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS)
        .build()
        billingClient.querySkuDetailsAsync(skuDetailsParams) { result, skuDetailsList ->
            if (!inUse) {
                return@querySkuDetailsAsync
            }
            if (!getOk(result)) {
                Log.e(TAG, "error in querySkuDetailsAsync before purchase flow :" + result.responseCode + " - " + result.debugMessage)
                handlePurchase(getNsBillingResult(result), null)
                return@querySkuDetailsAsync
            }
            // An OK result with a null or empty list means the id is unknown for this SKU type,
            // which is reported as SKU_NOT_FOUND with no purchases.
            if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                // query is successfull, proceed to purchase
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList[0])
                // An empty string means the id is not set on the flow.
                if (obfuscatedAccountId.length > 0) {
                    billingFlowParams.setObfuscatedAccountId(obfuscatedAccountId)
                }
                if (obfuscatedProfileId.length > 0) {
                    billingFlowParams.setObfuscatedProfileId(obfuscatedProfileId)
                }
                // When the launch succeeds, the outcome arrives later through the
                // onPurchasesUpdated listener, so only a failed launch is reported here.
                val billingResult = billingClient.launchBillingFlow(Loader.get().activity, billingFlowParams.build())
                if (!getOk(billingResult)) {
                    handlePurchase(getNsBillingResult(billingResult), null)
                }
            } else {
                // no result for the sku
                val finalResult = NsBillingResult(NsGooglePlayError.SKU_NOT_FOUND, "sku with id " + productID + " was not found during purchase request")
                Log.e(TAG, "error in querySkuDetailsAsync before purchase flow : no result")
                handlePurchase(finalResult, null)
            }
        }

    }


    // Each detail is converted to NsItemInfo; a null detail list reaches native code as null.
    fun RequestProductInformation(skus: Array<String>, isInApp: Boolean) {

        val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus.toList()).setType(if (isInApp) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS).build()
        billingClient.querySkuDetailsAsync(skuDetailsParams) { result, skuDetailsList ->
            onProductList(result.responseCode, result.debugMessage, skuDetailsList?.map{ NsItemInfo(it) }?.toTypedArray(), isInApp)
        }

    }

    fun ConsumeItem(purchaseToken: String) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The callback supplies the token that was consumed, and that token is forwarded to native
        // code.
        billingClient.consumeAsync(consumeParams) { result, token ->
            onConsumed(result.responseCode,result.debugMessage, token)
        }
    }

    fun AcknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The acknowledge callback has no token, so the argument is captured and sent back to
        // native code.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
            onAcknowledged(result.responseCode, result.debugMessage, purchaseToken)
        }
    }

    // restarts the connection if the client has been created
    fun Reconnect()
    {
        // Unlike the other methods, this does nothing before Start has built the client.
        if (this::billingClient.isInitialized) {
            billingClient.startConnection(this)
        }
    }
    
    // Native parts - implemented in JNI
    external fun onProductList(status : Int, errorMsg : String, skus : Array<NsItemInfo>?, type : Boolean) : Boolean
    // These are implemented natively; the Boolean they return is ignored by every caller here.
    external fun onPurchasesUpdated(status : Int, errorMsg : String, purchase : Array<NsPurchase>?) : Boolean
    external fun onGotPurchaseHistory(status : Int, errorMsg : String, purchase : Array<NsPurchaseHistoryRecord>?, inApp : Boolean) : Boolean
    external fun onConsumed(status : Int, errorMsg : String, purchaseToken : String) : Boolean
    external fun onAcknowledged(status : Int, errorMsg : String, purchaseToken : String) : Boolean
    external fun onPendingPurchasesUpdated(status : Int, errorMsg : String, purchase : Array<NsPurchase>?, inApp : Boolean) : Boolean
    
    external fun onConnected(status : Int, errorMsg : String) : Boolean
    external fun onDisconnected() : Boolean

    
    // Receives results of billing flows started by RequestPurchase, including user cancellations
    // and errors.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        handlePurchase(getNsBillingResult(billingResult), purchases)
    }


    private fun handlePurchase(result: NsBillingResult, purchases: MutableList<Purchase>?) {
        // An empty list is turned into null, so native code gets null instead of a zero-length
        // array.
        val nsPurchases = if (purchases != null && purchases.isNotEmpty()) { verifyPurchases(purchases) } else { null }
        onPurchasesUpdated(result.responseCode, result.debugMessage, nsPurchases)
    }


    private fun hadlePendingPurchase(result: NsBillingResult, purchases: List<Purchase>?, inApp: Boolean) {
        val nsPurchases = if (purchases != null && purchases.isNotEmpty()) { verifyPurchases(purchases) } else { null }
        onPendingPurchasesUpdated(result.responseCode, result.debugMessage, nsPurchases, inApp)
    }


    // Keeps every purchase, including those that fail the check; the Boolean stored in each
    // NsPurchase lets native code decide.
    private fun verifyPurchases(purchases: List<Purchase>): Array<NsPurchase> {
        return purchases.map {
            val content = it.originalJson
            val signer = it.signature
            val result = checkSignature(content, signer)
            NsPurchase(it, result)
        }.toTypedArray()
    }

    // Native code is told the result in both cases, after available has been updated.
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (getOk(billingResult)) {
            available = true
        } else {
            available = false
            Log.e(TAG, "Billing failed to init: " + billingResult.responseCode + " - " + billingResult.debugMessage)
        }
        onConnected(billingResult.responseCode, billingResult.debugMessage)
    }

    override fun onBillingServiceDisconnected() {
        available = false
        onDisconnected()
    }



    // Verifies signature, given as Base64 text, over the purchase JSON with the stored key. It
    // returns false on an empty key, empty input or any exception, including bad Base64 or an
    // invalid key, and decodes the key again on every call.
    private fun checkSignature(signedData: String, signature: String): Boolean {

        Log.e(TAG, "temporarily disable signature verification")

        if (TextUtils.isEmpty(publicKey)) {
            Log.e(TAG, "nsGooglePlay.checkSignature:publicKey is null")
            return false
        }


        if ((TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))) {
            Log.e(TAG, "nsGooglePlay.checkSignature:wrong argument")
            return false
        }

        try {
            val keyFactory : KeyFactory = KeyFactory.getInstance("RSA")
            val publicKeyBytes = Base64.decode(publicKey, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(publicKeyBytes)
            val publicKey : PublicKey = keyFactory.generatePublic(keySpec);
            

            val sig: Signature = Signature.getInstance(SIGN_ALGORITHMS)
            sig.initVerify(publicKey)

            // Kotlin's toByteArray encodes as UTF-8 by default, so the bytes match the JSON as the
            // library delivers it.
            sig.update(signedData.toByteArray())

            return sig.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch ( e : Throwable ) {
            Log.e(TAG, "nsGooglePlay.checkSignature " + e)
            return false
        }
    }


    companion object {
        /**
         * Name of the JCA algorithm used to verify purchase signatures, SHA-1 with RSA.
         */
        private const val SIGN_ALGORITHMS = "SHA1WithRSA"
    }


}

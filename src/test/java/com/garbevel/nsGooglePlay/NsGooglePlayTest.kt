/*
 * Robolectric tests for NsGooglePlay's engine calls against the billing client it exposes, which
 * lets a test add products and approve the next purchase with a signing key. Calls return at once,
 * and their results arrive as NativeEngine log lines once the main looper is drained; log() reads
 * those lines and then clears the log, so each check sees only new output. The string passed to
 * Start is a Base64 public key used to check each purchase's signature.
 */
package com.garbevel.nsGooglePlay

import android.os.Bundle
import android.os.Looper
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.garbevel.nsengine.NSEActivity
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NsGooglePlayTest {
    /**
     * One 1024-bit RSA pair per test instance: the public half is the usual fingerprint and the
     * private half signs approved purchases.
     */
    private val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
    private val key = gen.generateKeyPair()

    private fun pub(k: KeyPair) = Base64.getEncoder().encodeToString(k.public.encoded)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clearing after the read means two calls never return the same lines.
     */
    private fun log() = ShadowLog.getLogsForTag("NativeEngine").map { it.msg }.also { ShadowLog.clear() }

    /** The app started and a plug-in connected with [fp] to a store selling gem and coin. */
    private fun started(fp: String = pub(key)): NsGooglePlay {
        Robolectric.buildActivity(NSEActivity::class.java).setup()
        val gp = NsGooglePlay()
        gp.Start(fp)
        // Registers gem and coin as in-app products once Start has run.
        for (id in listOf("gem", "coin")) gp.billingClient.addProduct(SkuDetails("""{"productId":"$id","type":"inapp"}"""))
        idle()
        // Discards the connection line so each test begins with an empty log.
        log()
        return gp
    }

    private fun NsGooglePlay.buy(sku: String = "gem", signer: KeyPair? = key): NsGooglePlay {
        // With a null signer nothing is approved, and the request ends as a user cancel with code
        // 1 in purchaseIsReportedWithItsSignatureChecked.
        signer?.let { billingClient.approveNextPurchase(it.private) }
        RequestPurchase(sku, true, "acc", "")
        idle()
        return this
    }

    private fun NsGooglePlay.owned(): List<Purchase> {
        var list = listOf<Purchase>()
        // The callback fires during idle, so list holds the result only after idle returns.
        billingClient.queryPurchasesAsync(INAPP) { _, l -> list = l }
        idle()
        return list
    }

    @Test
    fun startConnectsAndStopDisconnects() {
        Robolectric.buildActivity(NSEActivity::class.java).setup()
        val gp = NsGooglePlay()
        gp.Start(pub(key))
        // IsSupported stays false until the connection completes during idle.
        assertFalse(gp.IsSupported())
        idle()
        assertTrue(gp.IsSupported())
        assertTrue("onConnected(0, )" in log())
        gp.Stop()
        assertFalse(gp.IsSupported())
    }

    @Test
    fun reconnectAfterStop() {
        val gp = started()
        gp.Stop()
        gp.Reconnect()
        idle()
        assertTrue(gp.IsSupported())
        assertEquals(listOf("onConnected(0, )"), log())
    }

    @Test
    fun productInformationReachesOnProductList() {
        // Unknown ids are dropped: asking for gem and nope lists only gem.
        started().RequestProductInformation(arrayOf("gem", "nope"), true)
        idle()
        assertEquals(listOf("onProductList(0, , [gem], true)"), log())
    }

    @Test
    fun purchaseIsReportedWithItsSignatureChecked() {
        val gp = started().buy()
        // A purchase signed by a different key is still reported, but with signatureOk=false.
        gp.buy("coin", gen.generateKeyPair())
        gp.buy("coin", null)
        assertEquals(listOf("onPurchasesUpdated(0, , [[gem] signatureOk=true])",
            "onPurchasesUpdated(0, , [[coin] signatureOk=false])",
            "onPurchasesUpdated(1, User canceled, null)"), log())
        // The account id given to RequestPurchase ends up on the owned purchase.
        assertEquals("acc", gp.owned()[0].accountIdentifiers!!.obfuscatedAccountId)
    }

    @Test
    fun queryPurchasesAndHistory() {
        val gp = started().buy()
        log()
        gp.QueryPurchases(true)
        gp.QueryPurchaseHistory(true)
        // Results come back in request order after one idle; each echoes the boolean as its last
        // value, and with false the purchase list is null.
        gp.QueryPurchases(false)
        idle()
        assertEquals(listOf("onPendingPurchasesUpdated(0, , [[gem] signatureOk=true], true)",
            "onGotPurchaseHistory(0, , [[gem]], true)",
            "onPendingPurchasesUpdated(0, , null, false)"), log())
    }

    @Test
    fun consumeRemovesThePurchase() {
        val gp = started().buy()
        val token = gp.owned()[0].purchaseToken
        log()
        gp.ConsumeItem(token)
        // A second consume of the same token fails with code 8, Item not owned, and still carries
        // the token.
        gp.ConsumeItem(token)
        idle()
        assertEquals(listOf("onConsumed(0, , $token)", "onConsumed(8, Item not owned, $token)"), log())
        assertTrue(gp.owned().isEmpty())
    }

    @Test
    fun acknowledgeMarksThePurchase() {
        val gp = started().buy()
        val token = gp.owned()[0].purchaseToken
        log()
        gp.AcknowledgePurchase(token)
        // An unknown token fails the same way instead of throwing.
        gp.AcknowledgePurchase("unknown")
        idle()
        assertEquals(listOf("onAcknowledged(0, , $token)", "onAcknowledged(8, Item not owned, unknown)"), log())
        assertTrue(gp.owned()[0].isAcknowledged)
    }

    @Test
    fun unknownProductGivesSkuNotFound() {
        started().buy("nope")
        // An unknown sku fails with -1001 and a message naming the id, and no purchase list.
        assertEquals(listOf("onPurchasesUpdated(-1001, sku with id nope was not found during purchase request, null)"), log())
    }

    @Test
    fun emptyFingerprintTakesTheKeyFromMetaData() {
        Robolectric.buildActivity(NSEActivity::class.java).setup()
        NsGooglePlay().Start("")
        // With an empty fingerprint and no key in the app metadata, Start logs that it failed to
        // get the public key; purchases then still arrive, with signatureOk=false.
        assertTrue(ShadowLog.getLogsForTag(TAG).any { it.msg.startsWith("Start failed to accuire public key") })
        started("").buy()
        assertEquals(listOf("onPurchasesUpdated(0, , [[gem] signatureOk=false])"), log())
        val app = RuntimeEnvironment.getApplication()
        // Storing the public key in the app's metadata lets an empty fingerprint fall back to it,
        // so the same purchase now checks true.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.garbevel.fingerprint", pub(key)) }
        started("").buy()
        assertEquals(listOf("onPurchasesUpdated(0, , [[gem] signatureOk=true])"), log())
    }

    @Test
    fun purchaseAnsweredAfterStopIsIgnored() {
        val gp = started()
        gp.billingClient.approveNextPurchase(key.private)
        gp.RequestPurchase("gem", true, "", "")
        // Stop runs before idle, so the purchase answer arrives after disconnect and nothing is
        // reported.
        gp.Stop()
        idle()
        assertEquals(listOf<String>(), log())
    }
}

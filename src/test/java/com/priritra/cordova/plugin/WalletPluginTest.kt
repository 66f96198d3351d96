/*
 * Drives the wallet Cordova plugin the way a page's cordova.exec would, through CordovaPage, and
 * checks the JSON answers: error codes, card states and the events that listeners deliver. Before
 * each test, newWallet empties MeaTokenPlatform's statics by reflection and builds a new page.
 * Most tests first call ready(), because the first test shows that calls made before initialize
 * and register are refused with code 100. A listener call's exec id gathers every later event for
 * it, so a test registers listeners first, acts, and reads all the answers at the end.
 */
package com.priritra.cordova.plugin

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.nfc.cardemulation.CardEmulation
import com.sybetra.mtp.MeaTokenPlatform
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WalletPluginTest {
    /**
     * A new page is built for each test, so callback ids start again from SybeTraPlugin1.
     */
    private lateinit var page: CordovaPage

    /**
     * The wallet stand-in keeps its state in statics, so each test starts from an empty wallet.
     */
    @Before
    fun newWallet() {
        // Each name must match a static field of MeaTokenPlatform exactly, because
        // ReflectionHelpers throws on a field it cannot find; renaming one there breaks every test
        // here.
        listOf("context", "walletPin", "deviceUnlockReceiver", "defaultContactlessCard", "defaultRemoteCard", "provisionListener",
            "replenishListener", "stateChangeListener", "authenticationListener").forEach {
            ReflectionHelpers.setStaticField(MeaTokenPlatform::class.java, it, null)
        }
        listOf("registered", "deviceUnlocked", "cardholderVerified").forEach { ReflectionHelpers.setStaticField(MeaTokenPlatform::class.java, it, false) }
        // The maps are emptied in place and not replaced, so each field keeps the map object it
        // already holds.
        listOf("cards", "digitizations", "authenticationCodes", "assets").forEach {
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(MeaTokenPlatform::class.java, it).clear()
        }
        // The page is built only after the reset, so the plugin it loads starts with an empty
        // wallet.
        page = CordovaPage()
    }

    /**
     * The answers are not checked; tests that call this rely on both initialize and register
     * succeeding.
     */
    private fun ready() {
        page.exec("initialize")
        page.exec("register", "+351911111111", "mno")
    }

    /**
     * Answers about a single card wrap it under "card".
     */
    private fun JSONObject.card() = getJSONObject("card")

    /**
     * A card digitized from its secret, which needs no further check.
     */
    private fun digitizedCard(secret: String = "s3cret"): JSONObject {
        // The eligibility answer's digitizationReference feeds completeDigitization. The other
        // arguments, "1.0", 0L and "shop", are the same throughout this file.
        val eligible = page.answer(page.exec("initializeDigitizationWithSecret", "tapp-1", secret)).json
        return page.answer(page.exec("completeDigitization", eligible.getString("digitizationReference"), "1.0", 0L, "shop")).json.card()
    }

    /**
     * Builds the message given to onMessageReceived and parseTransactionMessage; the amount 1250
     * and the merchant "Shop" are checked in walletMessagesAreParsedAndRecorded.
     */
    private fun transaction(cardId: String, id: String, contactless: Boolean = true) = JSONObject(
        """{"type": "transaction", "id": "$id", "card_id": "$cardId", "amount": 1250, "currency": "EUR", "merchant": "Shop", "date": 1781000000000, "contactless": $contactless}""")

    @Test
    fun initializeAndRegisterAndCallsBeforeThemAreRefused() {
        assertEquals(100, page.answer(page.exec("register", "+351911111111", "mno")).json.getInt("code"))
        assertEquals(100, page.answer(page.exec("getCards")).json.getInt("code"))

        assertEquals("MeaTokenPlatform initialize Success", page.answer(page.exec("initialize")).json.getString("message"))
        // After initialize, register checks its arguments: a phone of "call me" gives 102.
        assertEquals(102, page.answer(page.exec("register", "call me", "mno")).json.getInt("code"))
        val registered = page.answer(page.exec("register", "+351911111111", "mno"))

        assertTrue(registered.success)
        // An unknown action answers with a plain string, not JSON, so the payload itself is
        // compared.
        assertEquals("Invalid action", page.answer(page.exec("pay everything")).payload)
    }

    @Test
    fun digitizationFromAReceiptASecretAndAPanAndItsAdditionalAuthentication() {
        ready()
        val receipt = page.answer(page.exec("initializeDigitizationWithReceipt", "issuer-ref", "rcpt-1")).json
        assertFalse(receipt.getBoolean("actionRequired"))
        val secret = page.answer(page.exec("initializeDigitizationWithSecretAndBin", "tapp-2", "s3cret", "41111111")).json
        assertTrue(secret.getBoolean("actionRequired"))
        assertEquals(102, page.answer(page.exec("initializeDigitizationWithSecret", "tapp-3", "")).json.getInt("code"))
        // This PAN differs from the accepted one below only in its last digit, yet it gives code
        // 102.
        assertEquals(102, page.answer(page.exec("initializeDigitizationWithPan", "4111111111111112", 12, 30, "41111111")).json.getInt("code"))

        val visa = page.answer(page.exec("initializeDigitizationWithPan", "4111111111111111", 12, 30, "41111111")).json
        // The call fails, yet the answer still carries the card in PENDING_AUTHENTICATION. Its
        // additionalAuthenticationMethodId is then used for both steps with the same code,
        // "481516".
        val pending = page.answer(page.exec("completeDigitization", visa.getString("digitizationReference"), "1.0", 0L, "shop"))
        assertFalse(pending.success)
        assertEquals("PENDING_AUTHENTICATION" to "1111", pending.json.card().getString("state") to pending.json.card().getString("panLastDigits"))
        val method = pending.json.card().getString("additionalAuthenticationMethodId")
        assertTrue(page.answer(page.exec("initializeAdditionalAuthenticationForDigitization", method, "481516")).success)
        val active = page.answer(page.exec("completeAdditionalAuthenticationForDigitization", method, "481516")).json.card()
        assertEquals("ACTIVE", active.getString("state"))

        val fromSecret = page.answer(page.exec("completeDigitization", secret.getString("digitizationReference"), "1.0", 0L, "shop"))
        assertTrue(fromSecret.success)
        // Completing the same reference a second time gives 104, so a digitization reference can
        // be completed only once.
        assertEquals(104, page.answer(page.exec("completeDigitization", secret.getString("digitizationReference"), "1.0", 0L, "shop")).json.getInt("code"))
        val terms = page.answer(page.exec("getAsset", visa.getJSONObject("receipt").getString("termsAndConditionsAssetId"))).json
        // The asset data is Base64, decoded here to the text that names the card ending 1111.
        val text = String(Base64.getDecoder().decode(terms.getJSONArray("assets").getJSONObject(0).getString("data")))
        assertEquals("Terms and conditions of the digitized card ending 1111", text)
    }

    @Test
    fun theProvisionReplenishStateAndAuthenticationListenersDeliverEachEvent() {
        ready()
        // Listeners are set before any card exists, so they see every event below; their answers
        // are read only at the end.
        val provision = page.exec("setCardProvisionListener")
        val replenish = page.exec("setCardReplenishListener")
        val states = page.exec("setDigitizedCardStateChangeListener")
        val card = digitizedCard()
        val pan = page.answer(page.exec("initializeDigitizationWithPan", "5555555555554444", 1, 2031, "55555555")).json
        val method = page.answer(page.exec("completeDigitization", pan.getString("digitizationReference"), "1.0", 0L, "shop")).json.card()
            .getString("additionalAuthenticationMethodId")
        page.exec("initializeAdditionalAuthenticationForDigitization", method, "1234")
        // The wrong code gives 106 and, as the states list shows, no state event.
        assertEquals(106, page.answer(page.exec("completeAdditionalAuthenticationForDigitization", method, "9999")).json.getInt("code"))
        page.exec("markForDeletion", card.getString("id"))
        page.exec("replenishPaymentTokens", card.getString("id"))

        assertEquals(listOf(true, false), page.answers(provision).map { it.success })
        assertEquals(listOf(true, false), page.answers(replenish).map { it.success })
        // There are three state events: the secret card's ACTIVE, the PAN card's
        // PENDING_AUTHENTICATION and MARKED_FOR_DELETION.
        assertEquals(listOf("ACTIVE", "PENDING_AUTHENTICATION", "MARKED_FOR_DELETION"), page.answers(states).map { it.json.card().getString("state") })
        // Every event must be marked kept; otherwise the page side would drop the callback after
        // the first event.
        assertTrue((page.answers(provision) + page.answers(replenish) + page.answers(states)).all { it.kept })
    }

    @Test
    fun cardsLookupsDefaultsAndDeletion() {
        ready()
        val first = digitizedCard().getString("id")
        val second = digitizedCard().getString("id")

        // getCards lists cards in the order they were digitized.
        assertEquals(listOf(first, second), page.answer(page.exec("getCards")).json.getJSONArray("cards").let { cards -> (0 until cards.length()).map { cards.getJSONObject(it).getString("id") } })
        assertEquals(second, page.answer(page.exec("getCardById", second)).json.card().getString("id"))
        // The first card digitized becomes the default for both contactless and remote payments.
        assertEquals(first, page.answer(page.exec("getDefaultCardForContactlessPayments")).json.card().getString("id"))
        assertEquals(first, page.answer(page.exec("getDefaultCardForRemotePayments")).json.card().getString("id"))
        assertEquals("Card with id=card-9 not found.", page.answer(page.exec("deleteMeaCard", "card-9")).json.getString("message"))

        assertEquals("DELETED", page.answer(page.exec("deleteMeaCard", first)).json.card().getString("state"))
        // isNull holds whether "card" is missing or JSON null.
        assertTrue(page.answer(page.exec("getDefaultCardForContactlessPayments")).json.isNull("card"))
        assertEquals("MARKED_FOR_DELETION", page.answer(page.exec("markForDeletion", second)).json.card().getString("state"))
        assertTrue(page.answer(page.exec("markAllCardsForDeletion")).success)
        assertEquals("delete all cards success", page.answer(page.exec("deleteAllCards")).json.getString("message"))
        assertEquals(0, page.answer(page.exec("getCards")).json.getJSONArray("cards").length())
        assertEquals("delete all data success", page.answer(page.exec("deleteAllData")).json.getString("message"))
        // After deleteAllData, getCards gives 101, which differs from the 100 seen before
        // initialize.
        assertEquals(101, page.answer(page.exec("getCards")).json.getInt("code"))
    }

    @Test
    fun paymentActionsContactlessPaymentsAndTheirTransactions() {
        ready()
        val card = digitizedCard().getString("id")
        val other = digitizedCard().getString("id")
        // A PIN of "12" is refused with 102, while "2468" is accepted.
        assertEquals(102, page.answer(page.exec("setWalletPin", "12")).json.getInt("code"))
        assertTrue(page.answer(page.exec("setWalletPin", "2468")).success)
        assertEquals(10, page.answer(page.exec("replenishPaymentTokens", card)).json.card().getInt("paymentTokens"))
        // The other card becomes the contactless default, so the payments below select the first
        // card explicitly.
        assertTrue(page.answer(page.exec("setAsDefaultForContactlessPayments", other)).json.card().getBoolean("defaultForContactlessPayments"))
        val payments = page.exec("setContactlessTransactionListener", card)
        val receiver = page.exec("registerTransactionReceiver")

        assertTrue(page.answer(page.exec("selectForContactlessPayment", card)).success)
        page.exec("onMessageReceived", transaction(card, "t1"))
        page.exec("selectForContactlessPayment", card)
        page.exec("stopContactlessTransaction", card)
        page.exec("onMessageReceived", transaction(card, "t2", contactless = false))

        // The first selection followed by message t1 gives a success. The second selection,
        // stopped before t2, gives a failure.
        assertEquals(listOf(true, false), page.answers(payments).map { it.success })
        // The receiver gets both t1 and t2, whatever their contactless flag.
        assertEquals(listOf("t1", "t2"), page.answers(receiver).map { it.json.getJSONArray("transactions").getJSONObject(0).getString("id") })
        val history = page.answer(page.exec("getTransactionHistory", card, "2026-01-01")).json.getJSONArray("transactions")
        // The history lists the newest transaction first.
        assertEquals(listOf("t2", "t1"), (0 until history.length()).map { history.getJSONObject(it).getString("id") })
        // The log holds one of the two transactions, while the history above holds both.
        assertEquals(1, page.answer(page.exec("getTransactionLog", card, "5")).json.getJSONArray("transactions").length())

        page.exec("setDefaultPaymentApplication", 7)
        // The plugin starts an activity for a result with the given request code, 7, which
        // Robolectric records for this check.
        val change = shadowOf(page.host).nextStartedActivityForResult
        assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT to 7, change.intent.action to change.requestCode)
        // This answer is also a plain string.
        assertEquals("false", page.answer(page.exec("isDefaultPaymentApplication")).payload)
    }

    @Test
    fun deviceInfoUnlockAndCardholderAuthentication() {
        ready()
        val events = page.exec("setAuthenticationListener")
        // Biometrics are reported as unavailable, so they cannot verify the cardholder.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertTrue(page.answer(page.exec("updateDeviceInfo", "2.0", "15")).success)
        page.exec("requestCardholderAuthentication")
        digitizedCard()
        page.exec("requestCardholderAuthentication")
        page.exec("setWalletPin", "2468")
        page.exec("requestCardholderAuthentication")
        assertTrue(page.answer(page.exec("registerDeviceUnlockReceiver")).success)
        // A second registration of the unlock receiver fails.
        assertFalse(page.answer(page.exec("registerDeviceUnlockReceiver")).success)
        page.exec("requestCardholderAuthentication")
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        // Running the page's pending work here lets the broadcast be delivered before
        // authenticateWithDeviceUnlock.
        page.answers(events)
        assertEquals("authenticateWithDeviceUnlock Success", page.answer(page.exec("authenticateWithDeviceUnlock")).json.getString("message"))
        page.exec("requestCardholderAuthentication")

        // A success with no message maps to "card". The test expects exactly four events, in the
        // order below.
        val answers = page.answers(events).map { if (it.success) it.json.optString("message", "card") else it.json.getString("message") }
        assertEquals(listOf("No way to verify the cardholder", "card", "onWalletPinRequired", "device unlock required"), answers)
    }

    @Test
    fun walletMessagesAreParsedAndRecorded() {
        ready()
        val card = digitizedCard().getString("id")

        val parsed = page.answer(page.exec("parseTransactionMessage", transaction(card, "t1"))).json.getJSONArray("transactions").getJSONObject(0)
        assertEquals(1250L to "Shop", parsed.getLong("amount") to parsed.getString("merchant"))
        // Parsing returns the transaction without recording it, so the log stays empty.
        assertEquals(0, page.answer(page.exec("getTransactionLog", card, "5")).json.getJSONArray("transactions").length())
        // A message whose type is not "transaction" gives 102.
        assertEquals(102, page.answer(page.exec("parseTransactionMessage", JSONObject("""{"type": "promotion"}"""))).json.getInt("code"))

        assertTrue(page.answer(page.exec("onMessageReceived", transaction(card, "t1"))).success)
        // A message for an unknown card gives 104 and adds nothing to the log, which still holds
        // one entry below.
        assertEquals(104, page.answer(page.exec("onMessageReceived", transaction("card-9", "t2"))).json.getInt("code"))
        assertEquals(1, page.answer(page.exec("getTransactionLog", card, "5")).json.getJSONArray("transactions").length())
    }
}

/*
 * Drives the membership flow. The plans screen opens an external checkout that carries the chosen
 * plan and this install's device id. A subscription deep link's token is sent for verification.
 * Billing server answers set the tier and its feature limits, and the entitlement codec refuses
 * responses that are not an active paid plan. The UI tests share the AppDriver rule, which
 * launches the activity and exposes its state, while the last two tests call the repository and
 * codec directly.
 */
package com.evnovia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evnovia.app.data.MembershipPolicy
import com.evnovia.app.data.StoredEntitlement
import com.evnovia.app.data.SubscriptionCodec
import com.evnovia.app.data.SubscriptionRepository
import com.evnovia.app.model.MembershipTier
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    @Test
    fun plansOpenTheCheckoutForThisInstall() {
        app.launch().open(R.string.plans_and_subscription)
        compose.onNodeWithText("FREE").assertExists()
        compose.onNodeWithText("pro-yearly").performClick()
        // Robolectric records started activities instead of running them, so the checkout intent
        // is read from the activity's shadow inside onActivity, and the non-null assertion fails
        // if nothing was started.
        val started = app.scenario.let { s -> var i: Intent? = null; s.onActivity { i = shadowOf(it).nextStartedActivity }; i!! }
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("pro-yearly", started.data!!.getQueryParameter("plan"))
        // The device query parameter must equal the checkoutDeviceId held in the membership state.
        assertEquals(app.state.membership.checkoutDeviceId, started.data!!.getQueryParameter("device"))
    }

    @Test
    fun subscriptionTokenFromTheDeepLinkIsVerified() {
        val link = { token: String -> Intent(Intent.ACTION_VIEW, Uri.parse("evnovia://subscription?token=$token")).setClass(app.context, MainActivity::class.java) }
        // A 10-character token leaves no notice at all, while the 40-character token below reaches
        // verification and reports its failure.
        app.launch(link("x".repeat(10)))
        compose.waitForIdle()
        assertNull(app.state.noticeMessage)
        // The scenario is closed before relaunching so the second link starts a fresh activity.
        app.scenario.close()
        // The billing server is out of reach here, so the check fails and says so.
        app.launch(link("x".repeat(40)))
        app.waitFor { it.noticeMessage != null }
        assertEquals(app.string(R.string.subscription_verification_failed), app.state.noticeMessage)
        assertEquals(MembershipTier.FREE, app.state.membership.tier)
    }

    @Test
    fun billingAnswersDecideTheMembershipAndItsGates() = MockWebServer().use { server ->
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().url(server.url("/status")).build()) }.build()
        // The client's interceptor rewrites every request URL to the mock server's /status, so the
        // queued response answers whichever endpoint the repository calls.
        val repository = SubscriptionRepository(app.context, client)
        // A 402 with an error body keeps the tier at FREE and turns the body's error field into
        // the state's errorMessage.
        server.enqueue(MockResponse().setResponseCode(402).setBody("""{"error":"payment_required"}"""))
        runBlocking { repository.acceptEntitlementToken("t".repeat(40)) }
        assertEquals(MembershipTier.FREE, repository.state.value.tier)
        assertEquals("payment_required", repository.state.value.errorMessage)
        // takeRequest returns the call the repository made, and its JSON body must name a
        // non-blank deviceId.
        assertTrue(JSONObject(server.takeRequest().body.readUtf8()).getString("deviceId").isNotBlank())

        // makeMember stores a PRO entitlement before launch, and the PRO tier's limits allow the
        // web connection.
        app.makeMember("PRO")
        app.launch()
        assertEquals(MembershipTier.PRO, app.state.membership.tier)
        assertTrue(MembershipPolicy.limits(app.state.membership.tier).webConnection)
    }

    @Test
    fun entitlementCodecRefusesWhatIsNotAValidPaidPlan() {
        val now = System.currentTimeMillis()
        // answer builds a response that is accepted. Each refused case below changes one field:
        // active false, a FREE tier, the lifetime plan, a 5-character token, or a validUntil nine
        // days (777,600,000 ms) ahead, while one minute ahead is accepted.
        fun answer(tier: String = "PRO", plan: String = "pro-monthly", until: Long = now + 60_000, token: String = "t".repeat(40)) =
            JSONObject().put("active", true).put("token", token).put("tier", tier).put("plan", plan).put("validUntil", until).toString()
        assertEquals(MembershipTier.PRO, SubscriptionCodec.decodeServerResponse(answer())?.tier)
        assertNull(SubscriptionCodec.decodeServerResponse(JSONObject(answer()).put("active", false).toString()))
        assertNull(SubscriptionCodec.decodeServerResponse(answer(tier = "FREE")))
        assertNull(SubscriptionCodec.decodeServerResponse(answer(plan = "lifetime")))
        assertNull(SubscriptionCodec.decodeServerResponse(answer(token = "short")))
        assertNull(SubscriptionCodec.decodeServerResponse(answer(until = now + 9 * 86_400_000L)))
        val stored = StoredEntitlement("s".repeat(32), MembershipTier.PLUS, "plus-monthly", now + 60_000)
        // A stored entitlement survives an encode-decode round trip unchanged, but the same
        // payload with version set to 2 decodes to null.
        assertEquals(stored, SubscriptionCodec.decodeStored(SubscriptionCodec.encodeStored(stored)))
        assertNull(SubscriptionCodec.decodeStored(JSONObject(SubscriptionCodec.encodeStored(stored)).put("version", 2).toString()))
    }
}

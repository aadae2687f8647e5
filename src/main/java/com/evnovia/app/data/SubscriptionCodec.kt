/*
 * Converts entitlements to and from JSON, both for local storage and for server replies. Both
 * decode paths share one validator. The validator returns null for a wrong version, a bad token
 * length, the free tier, an unknown plan or an out-of-range expiry. Server replies must also carry
 * active set to true. The JSONObject constructors sit outside runCatching, so malformed JSON
 * throws to the caller.
 */
package com.evnovia.app.data

import com.evnovia.app.model.MembershipTier
import org.json.JSONObject

object SubscriptionCodec {
    private const val VERSION = 1
    /**
     * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, which is eight days.
     */
    private const val MAX_FUTURE_MILLIS = 8L * 24L * 60L * 60L * 1_000L

    fun encodeStored(value: StoredEntitlement): String = JSONObject()
        .put("version", VERSION)
        .put("token", value.token)
        .put("tier", value.tier.name)
        .put("plan", value.plan)
        .put("validUntil", value.validUntilMillis)
        .toString()

    fun decodeStored(raw: String): StoredEntitlement? = decode(JSONObject(raw))

    fun decodeServerResponse(raw: String): StoredEntitlement? {
        val json = JSONObject(raw)
        if (!json.optBoolean("active")) return null
        return decode(json)
    }

    private fun decode(json: JSONObject): StoredEntitlement? = runCatching {
        // A missing version is accepted; only a present version that differs rejects the value.
        if (json.has("version") && json.optInt("version") != VERSION) return null
        val token = json.optString("token").takeIf { it.length in 32..2_048 } ?: return null
        // A missing tier gives an empty string, so valueOf throws and the value becomes null.
        val tier = runCatching { MembershipTier.valueOf(json.optString("tier")) }.getOrNull() ?: return null
        if (tier == MembershipTier.FREE) return null
        val plan = json.optString("plan")
            .takeIf { it in setOf("plus-monthly", "pro-monthly", "pro-yearly") } ?: return null
        val validUntil = json.optLong("validUntil")
        // A missing validUntil reads as 0 and is rejected. A time nine days ahead exceeds the
        // eight-day limit and is also rejected.
        if (validUntil <= 0 || validUntil > System.currentTimeMillis() + MAX_FUTURE_MILLIS) return null
        StoredEntitlement(token, tier, plan, validUntil)
    }.getOrNull()
}

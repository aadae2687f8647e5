/*
 * Holds a validated paid entitlement: access token, tier, plan and expiry time.
 */
package com.evnovia.app.data

import com.evnovia.app.model.MembershipTier

data class StoredEntitlement(
    val token: String,
    val tier: MembershipTier,
    val plan: String,
    val validUntilMillis: Long,
)

/*
 * Tracks the user's membership tier, its expiry, refresh progress and any error.
 */
package com.evnovia.app.model

data class MembershipState(
    val tier: MembershipTier = MembershipTier.FREE,
    val validUntilMillis: Long? = null,
    val isRefreshing: Boolean = false,
    val checkoutDeviceId: String = "",
    val errorMessage: String? = null,
) {
    /**
     * Paid only when the tier isn't FREE and validUntilMillis is still ahead of now; a null expiry
     * counts as 0, so it reads as unpaid.
     */
    val isPaid: Boolean
        get() = tier != MembershipTier.FREE && (validUntilMillis ?: 0L) > System.currentTimeMillis()
}

/*
 * Maps every membership tier to a fresh MembershipLimits value through a when with no else branch,
 * so each tier constant needs its own case.
 */
package com.evnovia.app.data

import com.evnovia.app.model.MembershipTier

object MembershipPolicy {
    fun limits(tier: MembershipTier): MembershipLimits = when (tier) {
        MembershipTier.FREE -> MembershipLimits(
            savedChats = 5,
            activeReminders = 3,
            webConnection = false,
            clipCreation = false,
            imageGeneration = false,
            allowedModelIds = setOf("qwen3-0.6b-mobile", "qwen2.5-1.5b-instruct", "qwen2.5-1.5b-mobile")
        )
        MembershipTier.PLUS -> MembershipLimits(
            savedChats = 50,
            activeReminders = 20,
            webConnection = false,
            clipCreation = true,
            imageGeneration = false,
            allowedModelIds = setOf("qwen3-0.6b-mobile", "qwen3-1.7b-general-mobile", "qwen2.5-coder-1.5b-mobile")
        )
        // PRO passes null for allowed models, so allowsModel accepts any id, including discovered
        // gallery ids.
        MembershipTier.PRO -> MembershipLimits(
            savedChats = 200,
            activeReminders = 200,
            webConnection = true,
            clipCreation = true,
            imageGeneration = true,
            allowedModelIds = null
        )
    }
}

/*
 * Holds one tier's quotas and feature switches; allowsModel treats a null model set as allowing
 * every id.
 */
package com.evnovia.app.data

data class MembershipLimits(
    val savedChats: Int,
    val activeReminders: Int,
    val webConnection: Boolean,
    val clipCreation: Boolean,
    val imageGeneration: Boolean,
    val allowedModelIds: Set<String>?, // null means all known models are allowed
) {
    fun allowsModel(modelId: String): Boolean = allowedModelIds == null || modelId in allowedModelIds
}

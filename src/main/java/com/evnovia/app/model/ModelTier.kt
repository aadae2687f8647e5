/*
 * Gives the three model tiers; every DownloadableModel must state one.
 */
package com.evnovia.app.model

enum class ModelTier {
    LIGHT,
    BALANCED,
    QUALITY,
}

package com.evnovia.app.web

/**
 * What the local bridge shows: whether its server runs, the address to open, and how many
 * browsers are paired or still waiting for the phone's approval.
 */
data class LocalWebState(
    val running: Boolean = false,
    val address: String? = null,
    val pairedCount: Int = 0,
    val pendingCount: Int = 0,
)

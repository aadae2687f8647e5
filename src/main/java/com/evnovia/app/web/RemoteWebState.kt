/*
 * Connection status, active transport and optional error, idle by default.
 */
package com.evnovia.app.web

data class RemoteWebState(
    val status: RemoteWebStatus = RemoteWebStatus.IDLE,
    val transport: RemoteWebTransport = RemoteWebTransport.NONE,
    val error: String? = null,
)

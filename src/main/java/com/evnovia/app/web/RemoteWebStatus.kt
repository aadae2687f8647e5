/*
 * Lifecycle values that RemoteWebBridge publishes through its state flow.
 */
package com.evnovia.app.web

enum class RemoteWebStatus {
    IDLE,
    CONNECTING,
    CONNECTED,
    ERROR,
}

/*
 * The path that carries traffic: none, the direct channel, or the relay.
 */
package com.evnovia.app.web

enum class RemoteWebTransport { NONE, DIRECT, RELAY }

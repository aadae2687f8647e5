/*
 * Parses a scanned pairing link into a session, token, browser public key and allowed origin, and
 * builds the signaling WebSocket URL from them. parse returns null for any malformed or disallowed
 * field instead of throwing, so callers need only a null check.
 */
package com.evnovia.app.web

import com.evnovia.app.BuildConfig
import java.net.URI
import java.net.URLDecoder
import okhttp3.HttpUrl.Companion.toHttpUrl

data class RemotePairingPayload(
    val session: String,
    val token: String,
    val origin: String,
    val browserPublicKey: String,
) {
    fun signalingUrl(): String {
        // toHttpUrl throws on an unparseable origin, but parse keeps only origins with an http or
        // https scheme.
        val base = origin.toHttpUrl()
        val url = base.newBuilder()
            .encodedPath("/signal")
            .addQueryParameter("session", session)
            .addQueryParameter("token", token)
            .addQueryParameter("role", "phone")
            .build()
            .toString()
        return if (base.scheme == "https") url.replaceFirst("https://", "") else url.replaceFirst("http://", "")
    }

    companion object {
        private const val PUBLIC_HOST = "relay.app.example"
        private val SESSION_PATTERN = Regex("")
        private val PUBLIC_KEY_PATTERN = Regex("")
        private val DEBUG_HOSTS = setOf("", "10.0.2.2")

        fun parse(rawValue: String): RemotePairingPayload? {
            val uri = runCatching { URI(rawValue) }.getOrNull() ?: return null
            if (uri.scheme != "evnovia" || uri.host != "remote-pair") return null
            val query = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
                val index = it.indexOf('=')
                // Drops pairs that have no '=' or an empty name. Names are URL-decoded, and when a
                // name repeats, toMap keeps the last value.
                if (index <= 0) null
                else URLDecoder.decode(it.substring(0, index), "UTF-8") to URLDecoder.decode(it.substring(index + 1), "UTF-8")
            }.toMap()

            val session = query["session"]?.takeIf { SESSION_PATTERN.matches(it) } ?: return null
            // The token is only length-checked, for 32 to 128 characters.
            val token = query["token"]?.takeIf { it.length in 32..128 } ?: return null
            val browserPublicKey = query["key"]?.takeIf { PUBLIC_KEY_PATTERN.matches(it) } ?: return null
            val origin = query["origin"]?.let { runCatching { URI(it) }.getOrNull() } ?: return null
            // Release origins must use https on the fixed public host with no explicit port, since
            // URI reports -1 when no port is given. Debug builds also accept plain http on listed
            // hosts, but only with an explicit port.
            val officialOrigin = origin.scheme == "https" && origin.host == PUBLIC_HOST && origin.port == -1
            val developmentOrigin = BuildConfig.DEBUG &&
                origin.scheme == "http" &&
                origin.host in DEBUG_HOSTS &&
                origin.port in 1..65535
            if (!officialOrigin && !developmentOrigin) return null

            return RemotePairingPayload(session, token, origin.toString().trimEnd(*charArrayOf()), browserPublicKey)
        }
    }
}

/*
 * Runs a small HTTP and WebSocket server on the phone's LAN address so that a browser can pair
 * with the phone and then exchange encrypted chat traffic. A browser socket sends a "hello" with
 * its EC public key. The bridge derives a shared AES key by ECDH, records a pending session, and
 * replies with its own key and a QR image path. When the phone scans that QR, approveQr marks the
 * session approved. From then on, chat snapshots are pushed encrypted, and incoming "send"
 * requests come out of the commands flow as WebCommand values. The sessions map is shared by
 * socket callbacks, the HTTP handler and outside callers, and state reports how many sessions are
 * paired and pending.
 */
package com.evnovia.app.web

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.evnovia.app.model.ChatSettings
import com.evnovia.app.model.ChatUiState
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocket
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class LocalWebBridge(private val context: Context) {
    /**
     * Non-null exactly while the bridge is running; start and stop are synchronized so they never
     * race on it.
     */
    private var server: BridgeServer? = null
    private val secureRandom = SecureRandom()
    private val sessions = ConcurrentHashMap<String, PairSession>()
    /**
     * A single thread keeps encrypted frames in submission order and moves socket writes off the
     * caller's thread; being a daemon thread, it does not keep the process alive.
     */
    private val outboundExecutor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "evnovia-web-outbound").apply { isDaemon = true }
    }
    /**
     * Seeded with an encoded default state, so a session approved before any publishSnapshot call
     * still receives a snapshot.
     */
    private var latestSnapshot = WebSnapshotCodec.encode(
        ChatUiState(settings = DEFAULT_SETTINGS)
    )

    private val _state = MutableStateFlow(LocalWebState())
    val state: StateFlow<LocalWebState> = _state.asStateFlow()

    /**
     * tryEmit never suspends here: past 8 uncollected commands the oldest is dropped, and with no
     * subscriber an emitted command is simply lost.
     */
    private val _commands = MutableSharedFlow<WebCommand>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val commands: SharedFlow<WebCommand> = _commands.asSharedFlow()

    /**
     * Calling start again while running returns the current address instead of binding a second
     * server; any thrown error ends up as a failed Result.
     */
    @Synchronized
    fun start(): Result<String> = runCatching {
        if (server != null) {
            return@runCatching _state.value.address ?: "http://${localIpv4Address()}:${server?.listeningPort}"
        }
        var selectedServer: BridgeServer? = null
        var lastError: Throwable? = null
        // Use the first free port in the range.
        for (port in PORT_RANGE) {
            val candidate = BridgeServer(port)
            try {
                // A timeout of 0 sets no socket read timeout, so idle WebSocket connections are
                // not dropped by NanoHTTPD.
                candidate.start(0, false)
                selectedServer = candidate
                break
            } catch (error: Throwable) {
                candidate.stop()
                lastError = error
            }
        }
        val started = selectedServer ?: throw IOException("No local port is available", lastError)
        server = started
        val address = "http://${localIpv4Address()}:${started.listeningPort}"
        _state.value = LocalWebState(running = true, address = address)
        address
    }

    @Synchronized
    fun stop() {
        // Each socket is told GoingAway before the map is cleared; its onClose may still fire
        // afterwards and call updateState on the emptied map.
        sessions.values.forEach { session ->
            runCatching {
                session.socket.close(WebSocketFrame.CloseCode.GoingAway, "Phone disconnected", false)
            }
        }
        sessions.clear()
        server?.stop()
        server = null
        _state.value = LocalWebState()
    }

    /**
     * Approves only when every QR parameter matches a live, still-pending session: unknown ids,
     * expired or already approved sessions, a wrong token or a fingerprint from a different
     * browser key all return false.
     */
    fun approveQr(rawValue: String): Boolean {
        val uri = runCatching { Uri.parse(rawValue) }.getOrNull() ?: return false
        if (uri.scheme != "evnovia" || uri.host != "pair") return false
        val sessionId = uri.getQueryParameter("session") ?: return false
        val token = uri.getQueryParameter("token") ?: return false
        val fingerprint = uri.getQueryParameter("fingerprint") ?: return false
        val session = sessions[sessionId] ?: return false
        if (session.approved || session.expiresAtMillis < System.currentTimeMillis()) return false
        // MessageDigest.isEqual is used so that the comparison time does not depend on where the
        // token bytes first differ.
        if (!MessageDigest.isEqual(token.toByteArray(), session.token.toByteArray())) return false
        if (fingerprint != session.browserFingerprint) return false
        return approveSession(session)
    }

    /**
     * Every session gets the same fixed TTL, so the latest expiry belongs to the most recently
     * created pending session; for example, with pairings made at t and t+30s, the later one is
     * chosen.
     */
    fun approveNewestDebugPairing(): Boolean {
        val session = sessions.values
            .filter { !it.approved && it.expiresAtMillis >= System.currentTimeMillis() }
            .maxByOrNull { it.expiresAtMillis }
        if (session == null) {
            Log.w(LOG_TAG, "Debug approval found no pending pairing; sessions=${sessions.size}")
            return false
        }
        Log.i(LOG_TAG, "Debug-approving pairing ${session.id}; socketOpen=${session.socket.isOpen}")
        return approveSession(session)
    }

    private fun approveSession(session: PairSession): Boolean {
        // Checked again here because approveNewestDebugPairing filtered earlier and time may have
        // passed since then.
        if (session.approved || session.expiresAtMillis < System.currentTimeMillis()) return false

        session.approved = true
        Log.i(LOG_TAG, "Pairing approved ${session.id}; socketOpen=${session.socket.isOpen}")
        // Both frames go through the same single-thread executor, so the browser always gets
        // "paired" before the snapshot.
        sendSecure(session, JSONObject()
            .put("type", "paired")
            .put("expiresAt", session.expiresAtMillis))
        sendSecure(session, JSONObject(latestSnapshot))
        updateState()
        return true
    }

    fun publishSnapshot(state: ChatUiState) {
        // Stored even when no session is approved, so that later approvals start from the newest
        // state; if re-parsing fails, nothing is sent, but the stored string is still replaced.
        latestSnapshot = WebSnapshotCodec.encode(state)
        val snapshot = runCatching { JSONObject(latestSnapshot) }.getOrNull() ?: return
        sessions.values.filter { it.approved }.forEach { sendSecure(it, snapshot) }
    }

    fun close() {
        stop()
        outboundExecutor.shutdown()
    }

    private fun handleHello(socket: PairSocket, message: JSONObject) {
        // Only one hello is accepted per socket; repeated hellos are ignored.
        if (socket.session != null) return
        val browserPublicKey = message.optString("publicKey")
        // The length bound rejects empty or oversized keys before any decoding or key parsing
        // runs.
        if (browserPublicKey.length !in 80..500) return socket.closePolicy("Invalid browser key")
        val crypto = runCatching { createCrypto(browserPublicKey) }.getOrNull()
            ?: return socket.closePolicy("Unsupported browser key")

        val id = UUID.randomUUID().toString()
        // The 24 random token bytes exist only in the QR payload and the session, and the phone
        // must scan the QR to present the token back to approveQr.
        val tokenBytes = ByteArray(24).also(secureRandom::nextBytes)
        val token = tokenBytes.relayBase64Url()
        // Short hash of the browser key, shown to the phone via the QR code.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(browserPublicKey.relayBase64UrlBytes()).copyOf(12).relayBase64Url()
        val session = PairSession(
            id = id,
            token = token,
            browserFingerprint = fingerprint,
            key = crypto.key,
            phonePublicKey = crypto.phonePublicKey,
            socket = socket,
            expiresAtMillis = System.currentTimeMillis() + PAIRING_TTL_MILLIS,
        )
        // Linking the socket first lets later "secure" frames from it reach this session; the
        // session stays pending for PAIRING_TTL_MILLIS.
        socket.session = session
        sessions[id] = session
        // Sent in clear, because the browser needs phonePublicKey to derive the same AES key; the
        // qr path is served by BridgeServer only while this session is pending.
        socket.sendJson(JSONObject()
            .put("type", "hello_ack")
            .put("session", id)
            .put("phonePublicKey", crypto.phonePublicKey)
            .put("qr", "/pair/$id.svg")
            .put("expiresAt", session.expiresAtMillis))
        updateState()
    }

    private fun handleSecure(session: PairSession, envelope: JSONObject) {
        // Frames arriving before approval are dropped, and so are frames that fail to decrypt or
        // are not JSON.
        if (!session.approved) return
        val clear = runCatching {
            RelayCrypto(session.key).decrypt(
                envelope.optString("iv"),
                envelope.optString("data"),
            )
        }.getOrNull() ?: return
        val value = runCatching { JSONObject(clear) }.getOrNull() ?: return
        when (value.optString("type")) {
            "send" -> {
                // Only "send" is acted on: text is trimmed and cut to 8000 characters, empty text
                // is ignored, and a blank chatId becomes null.
                val text = value.optString("text").trim().take(MAX_REMOTE_MESSAGE_CHARS)
                val chatId = value.optString("chatId").takeIf(String::isNotBlank)
                if (text.isNotEmpty()) _commands.tryEmit(WebCommand.SendMessage(chatId, text))
            }
        }
    }

    private fun sendSecure(session: PairSession, payload: JSONObject) {
        // Checked before queuing to skip useless work, and again inside the task because the
        // socket may close while the task waits in the queue.
        if (!session.socket.isOpen) {
            Log.w(LOG_TAG, "Cannot send ${payload.optString("type")}: socket is closed")
            return
        }
        val type = payload.optString("type")
        // The payload is serialized on the calling thread, so the executor only ever sees an
        // immutable string.
        val clearText = payload.toString()
        outboundExecutor.execute {
            if (!session.socket.isOpen) return@execute
            runCatching {
                val encrypted = RelayCrypto(session.key).encrypt(clearText)
                session.socket.sendJson(JSONObject()
                    .put("type", "secure")
                    .put("iv", encrypted.iv)
                    .put("data", encrypted.data))
            }.onFailure { error ->
                Log.e(LOG_TAG, "Secure send failed for $type", error)
            }
        }
    }

    /**
     * Prunes only pending sessions past their expiry, closing their sockets with a policy code;
     * approved sessions are never removed here, only when their socket closes or fails.
     */
    private fun updateState() {
        val now = System.currentTimeMillis()
        // Drop pending pairings that have expired.
        sessions.entries.removeIf { (_, session) ->
            val expired = !session.approved && session.expiresAtMillis < now
            if (expired) runCatching { session.socket.closePolicy("Pairing expired") }
            expired
        }
        // Atomic, so a concurrent stop() that resets the state is not overwritten with the old one.
        _state.update { state ->
            state.copy(
                pairedCount = sessions.values.count { it.approved },
                pendingCount = sessions.values.count { !it.approved },
            )
        }
    }

    /**
     * A fresh P-256 key pair is made for every session. The browser key must be X.509-encoded EC
     * bytes on a compatible curve, otherwise parsing or doPhase throws and handleHello closes the
     * socket. The raw ECDH secret is used directly as the AES key.
     */
    private fun createCrypto(browserPublicKey: String): SessionCrypto {
        val keyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        }.generateKeyPair()
        val browserKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(browserPublicKey.relayBase64UrlBytes()),
        )
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(keyPair.private)
            doPhase(browserKey, true)
        }
        return SessionCrypto(
            key = SecretKeySpec(agreement.generateSecret(), "AES"),
            phonePublicKey = keyPair.public.encoded.relayBase64Url(),
        )
    }

    /**
     * This must stay in step with approveQr: the evnovia scheme, the pair host, and the session,
     * token and fingerprint parameters.
     */
    private fun pairingPayload(session: PairSession): String = Uri.Builder()
        .scheme("evnovia")
        .authority("pair")
        .appendQueryParameter("session", session.id)
        .appendQueryParameter("token", session.token)
        .appendQueryParameter("fingerprint", session.browserFingerprint)
        .build()
        .toString()

    /**
     * QR_SIZE is only a requested size: ZXing returns a larger matrix when the payload needs more
     * modules, so the viewBox uses the actual matrix size. Each dark module becomes a 1×1 square
     * in a single path.
     */
    private fun qrSvg(payload: String): String {
        val matrix = QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            QR_SIZE,
            QR_SIZE,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        val shapes = buildString {
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    if (matrix[x, y]) append("M$x,$y h1 v1 h-1z ")
                }
            }
        }
        return """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${matrix.width} ${matrix.height}" shape-rendering="crispEdges"><rect width="100%" height="100%" fill="#fff"/><path d="$shapes" fill="#142d25"/></svg>"""
    }

    /**
     * Keeps site-local IPv4 addresses on interfaces that are up and not loopback. sortedBy is
     * stable, so ties keep enumeration order; for example, with wlan0 and eth0 both present, wlan0
     * wins. Any exception, or no match, yields 127.0.0.1.
     */
    private fun localIpv4Address(): String {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { network ->
                    Collections.list(network.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .filter { !it.isLoopbackAddress && it.isSiteLocalAddress }
                        .map { network.name to it.hostAddress.orEmpty() }
                }
                // Prefer Wi-Fi, then Ethernet, then anything else.
                .sortedBy { (name) ->
                    when {
                        name.startsWith("wlan", true) -> 0
                        name.startsWith("eth", true) -> 1
                        else -> 2
                    }
                }
                .firstOrNull()?.second
        }.getOrNull() ?: "127.0.0.1"
    }

    private inner class BridgeServer(port: Int) : NanoWSD(port) {
        /**
         * Every WebSocket upgrade gets its own PairSocket, and all other requests go to serveHttp.
         */
        override fun openWebSocket(handshake: IHTTPSession): WebSocket = PairSocket(handshake)

        override fun serveHttp(session: IHTTPSession): Response {
            if (session.method != NanoHTTPD.Method.GET) {
                return response(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "GET only")
            }
            return when {
                session.uri == "/" || session.uri == "/index.html" ->
                    assetResponse("web/index.html", "text/html; charset=utf-8")
                session.uri == "/app.js" ->
                    assetResponse("web/app.js", "application/javascript; charset=utf-8")
                session.uri == "/styles.css" ->
                    assetResponse("web/styles.css", "text/css; charset=utf-8")
                // The QR image is served only for a pending, unexpired session; any other case
                // answers 410, so the code vanishes once it has been used or has expired.
                session.uri.startsWith("/pair/") && session.uri.endsWith(".svg") -> {
                    // For example, "/pair/abc.svg" gives the id "abc".
                    val id = session.uri.removePrefix("/pair/").removeSuffix(".svg")
                    val pairing = sessions[id]
                    if (pairing == null || pairing.approved ||
                        pairing.expiresAtMillis < System.currentTimeMillis()
                    ) {
                        response(Response.Status.GONE, "text/plain", "Pairing code expired")
                    } else {
                        response(Response.Status.OK, "image/svg+xml", qrSvg(pairingPayload(pairing)))
                    }
                }
                else -> response(Response.Status.NOT_FOUND, "text/plain", "Not found")
            }
        }

        /**
         * The whole asset is read as UTF-8 text; any failure, such as a missing asset, gives a 500
         * instead of an exception.
         */
        private fun assetResponse(path: String, mime: String): Response = runCatching {
            context.assets.open(path).use {
                response(Response.Status.OK, mime, it.readBytes().toString(Charsets.UTF_8))
            }
        }.getOrElse {
            response(Response.Status.INTERNAL_ERROR, "text/plain", "Web client is unavailable")
        }

        /**
         * Every response, errors included, carries these headers; the CSP limits scripts, styles
         * and connections to the same origin, with WebSocket connections allowed over ws:.
         */
        private fun response(status: Response.Status, mime: String, body: String): Response {
            return newFixedLengthResponse(status, mime, body).apply {
                addHeader("Cache-Control", "no-store")
                addHeader("X-Content-Type-Options", "nosniff")
                addHeader("Referrer-Policy", "no-referrer")
                addHeader(
                    "Content-Security-Policy",
                    "default-src 'self'; script-src 'self'; style-src 'self'; " +
                        "img-src 'self' data:; connect-src 'self' ws:; frame-ancestors 'none'",
                )
            }
        }
    }

    private data class SessionCrypto(val key: SecretKey, val phonePublicKey: String)

    private data class PairSession(
        val id: String,
        val token: String,
        val browserFingerprint: String,
        val key: SecretKey,
        val phonePublicKey: String,
        val socket: PairSocket,
        val expiresAtMillis: Long,
        @Volatile var approved: Boolean = false,
    )

    private inner class PairSocket(handshake: IHTTPSession) : WebSocket(handshake) {
        /**
         * Stays null until a hello is accepted, and until then "secure" frames from this socket
         * are ignored.
         */
        var session: PairSession? = null

        override fun onOpen() = Unit

        override fun onClose(
            code: WebSocketFrame.CloseCode,
            reason: String,
            initiatedByRemote: Boolean,
        ) {
            Log.i(LOG_TAG, "WebSocket closed: $code, $reason, remote=$initiatedByRemote")
            // Closing removes the session whether it is pending or approved, so a browser that
            // reconnects must pair again.
            session?.let { sessions.remove(it.id) }
            updateState()
        }

        override fun onMessage(message: WebSocketFrame) {
            val text = message.textPayload
            // Oversized frames close the socket with a policy violation; non-JSON text and unknown
            // types are silently ignored.
            if (text.length > MAX_FRAME_CHARS) return closePolicy("Message too large")
            val value = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (value.optString("type")) {
                "hello" -> handleHello(this, value)
                "secure" -> session?.let { handleSecure(it, value) }
            }
        }

        override fun onPong(pong: WebSocketFrame) = Unit

        override fun onException(exception: IOException) {
            Log.e(LOG_TAG, "WebSocket exception", exception)
            session?.let { sessions.remove(it.id) }
            updateState()
        }

        fun sendJson(value: JSONObject) {
            send(value.toString())
        }

        fun closePolicy(reason: String) {
            // Errors from closing an already dead socket are swallowed; handleHello returns this
            // Unit result directly.
            runCatching { close(WebSocketFrame.CloseCode.PolicyViolation, reason, false) }
        }
    }

    private companion object {
        /**
         * Eleven ports, 8765 through 8775, are tried in order.
         */
        private val PORT_RANGE = 8765..8775
        private val DEFAULT_SETTINGS = ChatSettings("")
        private const val MAX_FRAME_CHARS = 200_000
        private const val MAX_REMOTE_MESSAGE_CHARS = 8_000
        private const val QR_SIZE = 41
        /**
         * 2 × 60 × 1000 = 120000 ms, so a pairing code stays valid for two minutes.
         */
        private const val PAIRING_TTL_MILLIS = 2 * 60 * 1000L
        private const val LOG_TAG = "EvnoViaWeb"
    }
}

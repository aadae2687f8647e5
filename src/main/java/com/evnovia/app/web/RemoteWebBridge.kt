/*
 * Runs the phone side of a browser pairing. connect parses the pairing link, derives a relay key,
 * creates a WebRTC peer connection and opens a signaling WebSocket. The browser's offer and ICE
 * candidates arrive over that socket, and once the data channel opens the socket is closed and
 * traffic moves to the channel. Until that happens, the first relay frame that decrypts turns on
 * encrypted relay mode over the socket. Snapshots leave through sendSnapshot on one background
 * thread, browser commands are emitted on commands, and each step reports progress through state.
 */
package com.evnovia.app.web

import android.content.Context
import android.util.Log
import com.evnovia.app.model.ChatSettings
import com.evnovia.app.model.ChatUiState
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

/**
 * The phone-side WebRTC endpoint. Snapshots and commands flow through a WebRTC
 * data channel; snapshots larger than one frame are split into fragments.
 *
 * The direct data channel is preferred whenever it is open. Otherwise traffic
 * falls back to an end-to-end encrypted relay over the signaling socket.
 */
class RemoteWebBridge(context: Context) {
    private val appContext = context.applicationContext
    /**
     * A single daemon thread sends outbound frames in the order they were queued, so fragments
     * leave in sequence and callers never block on the channel or the socket.
     */
    private val outboundExecutor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "evnovia-webrtc-outbound").apply { isDaemon = true }
    }
    /**
     * Pings every 20 seconds keep the signaling WebSocket alive, and OkHttp fails the socket if
     * the pings go unanswered.
     */
    private val httpClient = OkHttpClient.Builder().pingInterval(Duration.ofSeconds(20)).build()
    /**
     * Kept as a delegate so that close can check isInitialized and dispose the factory only if it
     * was built.
     */
    private val peerFactoryDelegate = lazy { createPeerFactory() }
    private val peerFactory by peerFactoryDelegate
    /**
     * Holds candidates that arrive before the offer is applied. drainRemoteCandidates adds them
     * once remoteDescriptionReady is set.
     */
    private val pendingRemoteCandidates = ConcurrentLinkedQueue<IceCandidate>()
    private val remoteDescriptionReady = AtomicBoolean(false)
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    private var signalingSocket: WebSocket? = null
    private var relayCrypto: RelayCrypto? = null
    private var relayPublicKey: String? = null
    private val signalingOpen = AtomicBoolean(false)
    private val relayActive = AtomicBoolean(false)

    /**
     * Volatile because publishSnapshot writes it while socket and WebRTC callbacks read it. It
     * starts as an encoded default state, so a request before the first publish still gets a
     * snapshot.
     */
    @Volatile private var latestSnapshot = WebSnapshotCodec.encode(
        ChatUiState(settings = DEFAULT_SETTINGS),
    )
    private val _state = MutableStateFlow(RemoteWebState())
    val state: StateFlow<RemoteWebState> = _state.asStateFlow()

    /**
     * Holds up to 8 undelivered commands. tryEmit never suspends, and when the buffer is full the
     * oldest command is dropped.
     */
    private val _commands = MutableSharedFlow<WebCommand>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val commands: SharedFlow<WebCommand> = _commands.asSharedFlow()

    /**
     * Returns false without touching the current session if the link does not parse; otherwise the
     * old session is torn down first. A key failure sets ERROR and returns false. A missing direct
     * WebRTC connection still returns true, because the relay can carry traffic.
     */
    fun connect(rawValue: String): Boolean {
        val payload = RemotePairingPayload.parse(rawValue) ?: return false
        disconnect()
        val identity = runCatching { RelayIdentity.generate() }.getOrElse { throwable ->
            Log.e(LOG_TAG, "Could not create relay identity", throwable)
            fail("לא ניתן להכין חיבור מוצפן במכשיר הזה")
            return false
        }
        // derive throws on a malformed browser key, and that failure is reported through fail as a
        // bad pairing code.
        relayCrypto = runCatching { identity.derive(payload.browserPublicKey) }.getOrElse { throwable ->
            Log.e(LOG_TAG, "Could not derive relay key", throwable)
            fail("קוד החיבור אינו תקין")
            return false
        }
        // Stored so that onOpen can send this key in relay_hello once the socket connects.
        relayPublicKey = identity.publicKey
        _state.value = RemoteWebState(status = RemoteWebStatus.CONNECTING)
        // A null peer connection is allowed. In that case acceptOffer ignores offers, and only the
        // relay can connect.
        peerConnection = runCatching {
            peerFactory.createPeerConnection(peerConfiguration(), peerObserver)
        }.getOrElse { throwable ->
            Log.w(LOG_TAG, "Direct WebRTC is unavailable; relay will be used", throwable)
            null
        }
        val request = Request.Builder()
            .url(payload.signalingUrl())
            .build()
        // The socket connects asynchronously, and signalingListener drives every step after this.
        signalingSocket = httpClient.newWebSocket(request, signalingListener)
        return true
    }

    /**
     * Always stores the newest snapshot so it can be resent when the channel opens or on request.
     * It is sent right away only while a transport is active.
     */
    fun publishSnapshot(state: ChatUiState) {
        latestSnapshot = WebSnapshotCodec.encode(state)
        if (dataChannel?.state() == DataChannel.State.OPEN || relayActive.get()) {
            sendSnapshot(latestSnapshot)
        }
    }

    /**
     * Resets every piece of session state so the next connect starts clean. The channel's observer
     * is removed before the channel is closed and disposed.
     */
    @Synchronized
    fun disconnect() {
        signalingSocket?.close(1000, "Phone disconnected")
        signalingSocket = null
        signalingOpen.set(false)
        relayActive.set(false)
        relayCrypto = null
        relayPublicKey = null
        dataChannel?.unregisterObserver()
        dataChannel?.close()
        dataChannel?.dispose()
        dataChannel = null
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        pendingRemoteCandidates.clear()
        remoteDescriptionReady.set(false)
        _state.value = RemoteWebState()
    }

    /**
     * Final shutdown that stops the HTTP dispatcher and the outbound executor. Later sends are
     * rejected by the executor, and sendPeerText and sendRelayText catch and log that rejection.
     */
    fun close() {
        disconnect()
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
        if (peerFactoryDelegate.isInitialized()) peerFactory.dispose()
        outboundExecutor.shutdown()
    }

    private fun createPeerFactory(): PeerConnectionFactory {
        // The flag lives in the companion object, so initialize runs at most once per process even
        // when there are several bridges.
        if (WEBRTC_INITIALIZED.compareAndSet(false, true)) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )
        }
        return PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    private fun peerConfiguration(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(
            listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            ),
        ).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

    private val signalingListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // relay_hello carries this device's public key so the browser can derive the same
            // relay key. Nothing is sent if connect has not stored a key.
            signalingOpen.set(true)
            relayPublicKey?.let { publicKey ->
                webSocket.send(JSONObject().put("type", "relay_hello").put("publicKey", publicKey).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not JSON, and any unknown type, is ignored.
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (message.optString("type")) {
                "offer" -> acceptOffer(message.optString("sdp"))
                "ice" -> message.optJSONObject("candidate")?.let(::acceptRemoteCandidate)
                "relay" -> acceptRelayEnvelope(message)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            signalingOpen.set(false)
            // Once the direct data channel is open, losing the signaling socket is not fatal.
            if (dataChannel?.state() != DataChannel.State.OPEN) {
                Log.e(LOG_TAG, "WebRTC signaling failed", t)
                fail("לא ניתן להגיע לשירות החיבור")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            signalingOpen.set(false)
            // A close while the direct channel is open is expected, because observeDataChannel
            // closes the socket itself at that point.
            if (dataChannel?.state() != DataChannel.State.OPEN) {
                _state.value = RemoteWebState(status = RemoteWebStatus.ERROR, error = "החיבור למחשב נותק")
            }
        }
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Forwards each local candidate over signaling. Once the socket is gone, sendSignal
            // drops the candidate.
            sendSignal(
                JSONObject()
                    .put("type", "ice")
                    .put(
                        "candidate",
                        JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex),
                    ),
            )
        }
        override fun onDataChannel(channel: DataChannel) = observeDataChannel(channel)
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // CONNECTED counts as direct only when the data channel is already open. FAILED goes
            // back to CONNECTING while signaling is still open, since relay frames can still
            // arrive. CLOSED reports the relay if it is active.
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    if (dataChannel?.state() == DataChannel.State.OPEN) {
                        _state.value = RemoteWebState(
                            status = RemoteWebStatus.CONNECTED,
                            transport = RemoteWebTransport.DIRECT,
                        )
                    }
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    if (signalingOpen.get()) {
                        _state.value = RemoteWebState(status = RemoteWebStatus.CONNECTING)
                    } else {
                        fail("החיבור למחשב נכשל")
                    }
                }
                PeerConnection.PeerConnectionState.CLOSED -> {
                    if (relayActive.get()) {
                        _state.value = RemoteWebState(
                            status = RemoteWebStatus.CONNECTED,
                            transport = RemoteWebTransport.RELAY,
                        )
                    }
                }
                else -> Unit
            }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) = Unit
    }

    /**
     * Ignored when there is no peer connection. After the offer is applied, candidates that were
     * queued early are added before the answer is created.
     */
    private fun acceptOffer(sdp: String) {
        val peer = peerConnection ?: return
        peer.setRemoteDescription(
            DescribedSdpObserver(
                onDescriptionSet = {
                    remoteDescriptionReady.set(true)
                    drainRemoteCandidates()
                    createAnswer(peer)
                },
                onError = { fail("הצעת החיבור נדחתה: $it") },
            ),
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )
    }

    private fun createAnswer(peer: PeerConnection) {
        peer.createAnswer(
            DescribedSdpObserver(
                onDescriptionReady = { answer ->
                    peer.setLocalDescription(
                        DescribedSdpObserver(
                            onDescriptionSet = {
                                sendSignal(
                                    JSONObject()
                                        .put("type", "answer")
                                        .put("sdp", answer.description),
                                )
                            },
                            onError = { fail("לא ניתן לאשר את החיבור: $it") },
                        ),
                        answer,
                    )
                },
                onError = { fail("לא ניתן ליצור תשובת חיבור: $it") },
            ),
            MediaConstraints(),
        )
    }

    private fun acceptRemoteCandidate(value: JSONObject) {
        // A blank sdpMid becomes null and a missing line index defaults to 0. Candidates with
        // empty text are dropped.
        val candidate = IceCandidate(
            value.optString("sdpMid").ifBlank { null },
            value.optInt("sdpMLineIndex", 0),
            value.optString("candidate"),
        )
        if (candidate.sdp.isBlank()) return
        // Candidates are queued until the offer is applied, because WebRTC rejects candidates
        // added before a remote description exists.
        if (remoteDescriptionReady.get()) peerConnection?.addIceCandidate(candidate)
        else pendingRemoteCandidates.add(candidate)
    }

    private fun drainRemoteCandidates() {
        while (true) {
            val candidate = pendingRemoteCandidates.poll() ?: break
            peerConnection?.addIceCandidate(candidate)
        }
    }

    private fun observeDataChannel(channel: DataChannel) {
        // A new channel replaces the old one, and the old channel's observer is removed first.
        dataChannel?.unregisterObserver()
        dataChannel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) {
                    _state.value = RemoteWebState(
                        status = RemoteWebStatus.CONNECTED,
                        transport = RemoteWebTransport.DIRECT,
                    )
                    // On open, the relay shuts down. Its key is cleared and the socket closed so
                    // all traffic moves to the channel, and then the current snapshot is pushed at
                    // once.
                    relayCrypto = null
                    signalingSocket?.close(1000, "WebRTC connected")
                    signalingSocket = null
                    signalingOpen.set(false)
                    relayActive.set(false)
                    sendSnapshot(latestSnapshot)
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary frames are ignored, so only UTF-8 text commands are handled.
                if (buffer.binary) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                handlePeerMessage(String(bytes, Charsets.UTF_8))
            }
        })
    }

    private fun handlePeerMessage(raw: String) {
        // Oversized input is dropped before parsing. A send command's text is trimmed and cut to
        // 8,000 characters, and empty text emits nothing.
        if (raw.length > MAX_COMMAND_CHARS) return
        val value = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (value.optString("type")) {
            "request_snapshot" -> sendSnapshot(latestSnapshot)
            "send" -> {
                val text = value.optString("text").trim().take(MAX_REMOTE_MESSAGE_CHARS)
                val chatId = value.optString("chatId").ifBlank { null }
                if (text.isNotEmpty()) _commands.tryEmit(WebCommand.SendMessage(chatId, text))
            }
        }
    }

    private fun acceptRelayEnvelope(value: JSONObject) {
        // Frames that arrive before a key exists, or after the data channel has replaced the
        // relay, are ignored. A frame that fails to decrypt is logged and dropped without changing
        // state.
        val crypto = relayCrypto ?: return
        val decrypted = runCatching {
            crypto.decrypt(value.optString("iv"), value.optString("data"))
        }.onFailure { Log.w(LOG_TAG, "Rejected encrypted relay frame", it) }
            .getOrNull() ?: return
        // The first frame that decrypts shows the browser holds the matching key, so relay mode
        // starts here.
        relayActive.set(true)
        _state.value = RemoteWebState(
            status = RemoteWebStatus.CONNECTED,
            transport = RemoteWebTransport.RELAY,
        )
        handlePeerMessage(decrypted)
    }

    private fun sendSnapshot(snapshot: String) {
        // Prefers the open data channel and otherwise uses the active relay. With neither
        // available, nothing is sent.
        val sendFrame: (String) -> Unit = when {
            dataChannel?.state() == DataChannel.State.OPEN -> ::sendPeerText
            relayActive.get() -> ::sendRelayText
            else -> return
        }
        val bytes = snapshot.toByteArray(Charsets.UTF_8)
        if (bytes.size <= MAX_FRAGMENT_BYTES) {
            sendFrame(snapshot)
            return
        }
        val id = UUID.randomUUID().toString()
        // Uses ceiling division. For example, a 30,000-byte snapshot gives (30,000 + 11,999) /
        // 12,000 = 3 fragments, of 12,000, 12,000 and 6,000 bytes.
        val total = (bytes.size + MAX_FRAGMENT_BYTES - 1) / MAX_FRAGMENT_BYTES
        for (index in 0 until total) {
            val from = index * MAX_FRAGMENT_BYTES
            val to = minOf(bytes.size, from + MAX_FRAGMENT_BYTES)
            // Slices are cut on byte boundaries and may split a multibyte character. Base64 keeps
            // each slice valid as JSON text, and turns 12,000 raw bytes into 16,000 characters.
            val chunk = Base64.getUrlEncoder().withoutPadding().encodeToString(
                bytes.copyOfRange(from, to),
            )
            sendFrame(
                JSONObject()
                    .put("type", "fragment")
                    .put("id", id)
                    .put("index", index)
                    .put("total", total)
                    .put("data", chunk)
                    .toString(),
            )
        }
    }

    /**
     * The task rechecks the channel because it may have closed or been replaced after the frame
     * was queued. If send returns false, the frame is only logged.
     */
    private fun sendPeerText(text: String) {
        runCatching {
            outboundExecutor.execute {
                val channel = dataChannel ?: return@execute
                if (channel.state() != DataChannel.State.OPEN) return@execute
                val buffer = ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
                if (!channel.send(DataChannel.Buffer(buffer, false))) {
                    Log.w(LOG_TAG, "WebRTC data channel rejected an outbound frame")
                }
            }
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "WebRTC outbound executor is unavailable", throwable)
        }
    }

    /**
     * The task rechecks the key, the socket and both flags, because the channel opening or a
     * disconnect may have cleared them after queueing. Each frame is encrypted with a fresh IV.
     */
    private fun sendRelayText(text: String) {
        runCatching {
            outboundExecutor.execute {
                val crypto = relayCrypto ?: return@execute
                val socket = signalingSocket ?: return@execute
                if (!signalingOpen.get() || !relayActive.get()) return@execute
                val envelope = runCatching { crypto.encrypt(text) }
                    .onFailure { Log.w(LOG_TAG, "Could not encrypt relay frame", it) }
                    .getOrNull() ?: return@execute
                socket.send(
                    JSONObject()
                        .put("type", "relay")
                        .put("iv", envelope.iv)
                        .put("data", envelope.data)
                        .toString(),
                )
            }
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "Relay executor is unavailable", throwable)
        }
    }

    private fun sendSignal(value: JSONObject) {
        signalingSocket?.send(value.toString())
    }

    /**
     * Logs the message and replaces the whole state with ERROR, which drops any transport.
     */
    private fun fail(message: String) {
        Log.e(LOG_TAG, message)
        _state.value = RemoteWebState(status = RemoteWebStatus.ERROR, error = message)
    }

    private companion object {
        const val LOG_TAG = "EvnoViaWebRtc"
        /**
         * Incoming command text is capped at 12,000 characters, and a message's text at 8,000.
         */
        const val MAX_COMMAND_CHARS = 12_000
        const val MAX_REMOTE_MESSAGE_CHARS = 8_000
        /**
         * The largest snapshot sent as one frame, and also the raw byte size of each fragment
         * slice.
         */
        const val MAX_FRAGMENT_BYTES = 12_000
        val WEBRTC_INITIALIZED = AtomicBoolean(false)
        val DEFAULT_SETTINGS = ChatSettings("")
    }
}

/**
 * URL-safe Base64 without padding, used for both the relay keys and the envelopes. The decoder
 * throws on invalid input, and its callers catch that.
 */
internal fun ByteArray.relayBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

internal fun String.relayBase64UrlBytes(): ByteArray = Base64.getUrlDecoder().decode(this)

/*
 * Tests the browser bridge, a local WebSocket server on 127.0.0.1. A browser pairs with it through
 * a QR-coded link scanned on the phone, and the on-device model then answers its messages. The
 * helpers open the web screen and read the port, feed a link to the scan button as a scanner
 * result, decode the served SVG QR into a link, and read lines from an external node script.
 * Pairing needs a membership, and links with a wrong token or fingerprint, an expired session or
 * the remote-pair form are refused. The remote bridge's state is mirrored on screen.
 */
package com.evnovia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evnovia.app.model.MessageRole
import com.evnovia.app.model.ModelPhase
import com.evnovia.app.web.LocalWebBridge
import com.evnovia.app.web.RemoteWebBridge
import com.evnovia.app.web.RemoteWebState
import com.evnovia.app.web.RemoteWebStatus
import com.evnovia.app.web.RemoteWebTransport
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose
    /**
     * A plain client, separate from the app, that opens browser-side sockets and fetches the QR
     * image.
     */
    private val http = OkHttpClient()

    @Test
    fun browserPairsByQrAndItsMessageIsAnsweredOnThePhone() {
        app.makeMember()
        app.placeModel()
        app.launch().waitFor { it.modelPhase == ModelPhase.READY }
        val port = startWeb()
        // The script takes the server URL and a message, and prints lines prefixed QR and REPLY
        // that awaitLine picks up.
        val browser = ProcessBuilder("node", "src/test/web/pair.mjs", "http://127.0.0.1:$port/", "שלום מהדפדפן")
            .redirectErrorStream(true).start()
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread echoes the script's output and queues each line, so awaitLine can poll
        // without blocking the app.
        thread(isDaemon = true) { browser.inputStream.bufferedReader().forEachLine { println(it); lines.add(it) } }
        try {
            scan(pairingLink(awaitLine(lines, "QR ")))
            assertEquals(app.string(R.string.web_pairing_approved), app.state.noticeMessage)
            // After approval the browser counts as a client, and no pairing stays pending.
            app.waitFor { it.localWebClients == 1 && it.localWebPairings == 0 }
            val reply = awaitLine(lines, "REPLY ")
            val messages = app.state.messages
            // The placed model answers with the message's own text, so both roles carry it and the
            // browser's REPLY line must match.
            assertEquals(listOf(MessageRole.USER to "שלום מהדפדפן", MessageRole.ASSISTANT to "שלום מהדפדפן"), messages.map { it.role to it.text })
            assertEquals(messages.last().text, reply)
        } finally {
            // The script is stopped even when an assertion fails.
            browser.destroy()
        }
    }

    @Test
    fun webNeedsProAndPairingLinksAreCheckedBeforeApproval() {
        app.launch()
        app.open(R.string.web_connect)
        compose.onNode(hasText(app.string(R.string.web_connect)) and hasClickAction()).performClick()
        app.waitFor { it.noticeMessage != null }
        assertEquals(app.string(R.string.web_requires_pro), app.state.noticeMessage)
        // Without a membership the connect button leaves the bridge stopped, and a scanned link
        // gets the same refusal.
        assertFalse(app.viewModel.webBridge.state.value.running)
        scan("evnovia://remote-pair?session=abc")
        assertEquals(app.string(R.string.web_requires_pro), app.state.noticeMessage)

        app.makeMember()
        app.restart()
        val port = startWeb()
        val socketMessages = LinkedBlockingQueue<String>()
        // The browser side's key is a fresh P-256 pair, and hello sends its public key's X.509
        // encoding as unpadded base64url.
        val browserKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                socketMessages.add(text)
            }
        }
        val hello = JSONObject().put("type", "hello").put("publicKey", Base64.getUrlEncoder().withoutPadding().encodeToString(browserKey.public.encoded))
        fun browser() = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:$port/").build(), listener).apply { send(hello.toString()) }
        val socket = browser()
        // The server's first reply carries the qr path, which is joined to the local address to
        // fetch the QR image.
        val ack = JSONObject(socketMessages.poll(10, TimeUnit.SECONDS)!!)
        app.waitFor { it.localWebPairings == 1 }
        val link = Uri.parse(pairingLink("http://127.0.0.1:$port${ack.getString("qr")}"))
        // changed rebuilds the link with every query parameter in its order, swapping in value for
        // the named one.
        fun changed(name: String, value: String) = link.buildUpon().clearQuery().apply {
            link.queryParameterNames.forEach { appendQueryParameter(it, if (it == name) value else link.getQueryParameter(it)) }
        }.build().toString()

        // A link with a replaced token or a replaced fingerprint is refused.
        for (refused in listOf(changed("token", "x".repeat(32)), changed("fingerprint", "y".repeat(16)))) {
            scan(refused)
            assertEquals(app.string(R.string.web_pairing_invalid), app.state.noticeMessage)
        }
        // Two minutes on, the same pairing has expired.
        val sessions = LocalWebBridge::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(app.viewModel.webBridge) as Map<*, *>
        // Reflection moves every pending session's expiresAtMillis one millisecond into the past,
        // so the untouched link is refused and no client joins.
        sessions.values.forEach { it!!.javaClass.getDeclaredField("expiresAtMillis").apply { isAccessible = true }.setLong(it, System.currentTimeMillis() - 1) }
        scan(link.toString())
        assertEquals(app.string(R.string.web_pairing_invalid), app.state.noticeMessage)
        assertEquals(0, app.state.localWebClients)

        // A debug build's broadcast approves the newest pending pairing.
        val second = browser()
        // The second browser's reply is only drained here, because approval comes from the
        // broadcast and not from a scan.
        socketMessages.poll(10, TimeUnit.SECONDS)!!
        app.waitFor { it.localWebPairings == 1 }
        app.sendDebugBroadcast(Intent("com.evnovia.app.DEBUG_APPROVE_WEB"))
        app.waitFor { it.localWebClients == 1 }
        socket.cancel()
        second.cancel()
    }

    @Test
    fun remotePairingLinkIsRefusedAndTheRemoteStateIsShown() {
        app.makeMember()
        app.launch()
        app.open(R.string.web_connect)
        compose.onNodeWithText(app.string(R.string.web_remote_waiting)).assertExists()
        // A remote-pair link with both session and key is still refused as invalid.
        scan("evnovia://remote-pair?session=abc&key=def")
        assertEquals(app.string(R.string.web_pairing_invalid), app.state.noticeMessage)

        // The bridge's own states reach the screen; its disconnect returns it to waiting.
        @Suppress("UNCHECKED_CAST")
        val remoteState = RemoteWebBridge::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(app.viewModel.remoteWebBridge) as MutableStateFlow<RemoteWebState>
        // Setting the bridge's private flow directly shows that its status reaches the view
        // model's state and the screen.
        remoteState.value = RemoteWebState(RemoteWebStatus.CONNECTED, RemoteWebTransport.RELAY)
        app.waitFor { it.remoteWebStatus == RemoteWebStatus.CONNECTED }
        // CONNECTED over RELAY is shown as both strings joined by a middle dot.
        compose.onNodeWithText(app.string(R.string.web_remote_connected) + " · " + app.string(R.string.web_remote_connected_relay)).assertExists()
        compose.onNodeWithText(app.string(R.string.web_disconnect)).performScrollTo().performClick()
        app.waitFor { it.remoteWebStatus == RemoteWebStatus.IDLE }
        compose.onNodeWithText(app.string(R.string.web_remote_waiting)).assertExists()
    }

    /** Opens the web screen, starts the connection and returns its port; only 127.0.0.1 is used. */
    private fun startWeb(): Int {
        app.open(R.string.web_connect)
        compose.onNode(hasText(app.string(R.string.web_connect)) and hasClickAction()).performClick()
        // The address stays null until the server is listening, and the screen must then show it.
        app.waitFor { it.localWebAddress != null }
        compose.onNodeWithText(app.string(R.string.web_public_address, app.state.localWebAddress!!)).assertExists()
        return Uri.parse(app.state.localWebAddress).port
    }

    /** Hands the text to the web screen's scan button as the scanner would. */
    private fun scan(contents: String) {
        // Earlier notices are cleared so the wait below ends on the notice this scan causes.
        app.viewModel.dismissMessages()
        compose.onNodeWithText(app.string(R.string.web_scan_qr)).performScrollTo().performClick()
        val request = app.answerStartedActivity(Intent().putExtra("SCAN_RESULT", contents))
        // The request the scan button started must target the ZXing capture activity, whose result
        // carries the SCAN_RESULT extra.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", request.component?.className)
        app.waitFor { it.noticeMessage != null }
    }

    /** Reads the pairing link out of the QR that the bridge serves: its squares drawn 4 pixels each. */
    private fun pairingLink(qrUrl: String): String {
        val svg = http.newCall(Request.Builder().url(qrUrl).build()).execute().use { it.body!!.string() }
        // The viewBox gives the size in modules, and multiplying by 4 gives pixels.
        val (width, height) = Regex("""viewBox="0 0 (\d+) (\d+)"""").find(svg)!!.destructured.toList().map { it.toInt() * 4 }
        // Each "Mx,y " move in the path marks one dark module at column x, row y.
        val dark = Regex("""M(\d+),(\d+) """).findAll(svg).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toSet()
        // Each pixel maps back to its module. At width 100, index 250 is column 50 / 4 = 12 and
        // row 2 / 4 = 0. Dark modules are opaque black and the rest -1, which is opaque white.
        val pixels = IntArray(width * height) { if ((it % width / 4 to it / width / 4) in dark) 0xFF000000.toInt() else -1 }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        // PURE_BARCODE tells the reader that the image is nothing but the barcode.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** Waits for the browser script's line with the prefix, running the app meanwhile. */
    private fun awaitLine(lines: LinkedBlockingQueue<String>, prefix: String): String {
        var found: String? = null
        app.waitFor(timeoutMillis = 90_000) {
            // Each check drains queued lines until one has the prefix. Lines without it are
            // dropped, and an empty queue breaks out so that waitFor runs the app and retries, for
            // up to 90 seconds.
            while (found == null) found = (lines.poll() ?: break).takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
            found != null
        }
        return found!!
    }
}

/*
 * Builds the Compose UI by wrapping EvnoViaApp in the app theme with right-to-left layout, and
 * passes state changes to a ChatViewModel obtained through viewModels(). Two kinds of input reach
 * that view model. Deep-link intents, checked for a subscription token, arrive in onCreate and
 * onNewIntent. In debug builds, broadcast actions set the draft, enable web, pair a link or
 * approve the latest pairing. decodeDebugDraft turns broadcast extras into text for both the draft
 * and pairing actions. The receiver is registered in onCreate and released in onDestroy, guarded
 * by a flag.
 */
package com.evnovia.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import com.evnovia.app.ui.EvnoViaApp
import com.evnovia.app.ui.theme.EvnoViaTheme
import java.nio.charset.StandardCharsets
import java.util.Base64

class MainActivity : ComponentActivity() {
    private val chatViewModel: ChatViewModel by viewModels()
    /**
     * Set only after registration, so onDestroy unregisters just what was registered; calling
     * unregisterReceiver for a receiver never registered throws.
     */
    private var debugReceiverRegistered: Boolean = false

    // Debug-only hooks that drive the chat screen through broadcasts. Only senders holding DUMP,
    // such as the adb shell, reach them; other apps do not.
    private val debugDraftReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or an action outside these four falls through with no effect.
            when (intent?.action) {
                DEBUG_SET_DRAFT_ACTION -> {
                    val draft = decodeDebugDraft(
                        plainText = intent.getStringExtra(DEBUG_TEXT_EXTRA),
                        base64Text = intent.getStringExtra(DEBUG_TEXT_BASE64_EXTRA),
                    )
                    // A null result (no extras, blank base64, or undecodable base64) leaves the
                    // current draft untouched.
                    if (draft != null) {
                        chatViewModel.updateDraft(draft)
                    }
                }
                DEBUG_START_WEB_ACTION -> {
                    chatViewModel.setWebEnabled(enabled = true)
                }
                DEBUG_PAIR_REMOTE_ACTION -> {
                    // The pairing link travels in the same extras as the draft and is decoded the
                    // same way.
                    val pairingLink = decodeDebugDraft(
                        plainText = intent.getStringExtra(DEBUG_TEXT_EXTRA),
                        base64Text = intent.getStringExtra(DEBUG_TEXT_BASE64_EXTRA),
                    )
                    if (pairingLink != null) {
                        chatViewModel.approveWebPairing(pairingLink = pairingLink)
                    }
                }
                DEBUG_APPROVE_WEB_ACTION -> {
                    chatViewModel.approveLatestWebPairingForDebug()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Release builds skip this block, so the flag stays false and no debug action is ever
        // handled.
        if (BuildConfig.DEBUG) {
            val filter = IntentFilter().apply {
                addAction(DEBUG_SET_DRAFT_ACTION)
                addAction(DEBUG_APPROVE_WEB_ACTION)
                addAction(DEBUG_START_WEB_ACTION)
                addAction(DEBUG_PAIR_REMOTE_ACTION)
            }
            ContextCompat.registerReceiver(
                this,
                debugDraftReceiver,
                filter,
                Manifest.permission.DUMP,
                null,
                ContextCompat.RECEIVER_EXPORTED,
            )
            debugReceiverRegistered = true
        }
        // Runs before setContent, so a token in the launch intent is passed to the view model
        // before the UI is built.
        handleSubscriptionReturn(intent)
        setContent {
            EvnoViaTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Forces right-to-left layout for the whole tree regardless of the device
                    // locale.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        EvnoViaApp(
                            viewModel = chatViewModel,
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        if (debugReceiverRegistered) {
            unregisterReceiver(debugDraftReceiver)
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        handleSubscriptionReturn(intent)
    }

    // Accepts a token delivered through evnovia://subscription?token=...
    private fun handleSubscriptionReturn(intent: Intent?) {
        if (intent == null) {
            return
        }
        val data = intent.data ?: return
        if (data.scheme != "evnovia" || data.host != "subscription") {
            return
        }
        // The bounds are inclusive: a 31-character token is dropped, while 32 or 2048 characters
        // pass; a missing parameter also yields null.
        val accessToken = data.getQueryParameter("token")
            ?.takeIf { it.length in 32..2048 }
        if (accessToken != null) {
            chatViewModel.acceptSubscriptionToken(accessToken)
        }
    }

    private companion object {
        const val DEBUG_SET_DRAFT_ACTION = "com.evnovia.app.DEBUG_SET_DRAFT"
        const val DEBUG_APPROVE_WEB_ACTION = "com.evnovia.app.DEBUG_APPROVE_WEB"
        const val DEBUG_START_WEB_ACTION = "com.evnovia.app.DEBUG_START_WEB"
        const val DEBUG_PAIR_REMOTE_ACTION = "com.evnovia.app.DEBUG_PAIR_REMOTE"
        const val DEBUG_TEXT_EXTRA = "text"
        const val DEBUG_TEXT_BASE64_EXTRA = "text_base64"
    }
}

internal fun decodeDebugDraft(plainText: String?, base64Text: String?): String? {
    // Plain text wins whenever present, even as an empty string, and the base64 extra is then
    // ignored.
    if (plainText != null) {
        return plainText
    }
    if (base64Text.isNullOrBlank()) {
        return null
    }
    // Malformed base64 makes decode throw; runCatching turns that into null instead of crashing
    // the receiver.
    return runCatching {
        String(Base64.getDecoder().decode(base64Text), StandardCharsets.UTF_8)
    }.getOrNull()
}

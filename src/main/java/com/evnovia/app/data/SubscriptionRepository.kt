/*
 * Keeps this device's membership entitlement: an encrypted file holds the last server-verified
 * entitlement, and a StateFlow exposes the MembershipState derived from it. At construction, the
 * device ID is read or created, and the stored entitlement is decrypted to seed the state. A
 * checkout token, or the stored token on refresh, is posted with the device ID to the status
 * endpoint. A decoded response replaces the stored entitlement under the lock, is written
 * atomically and becomes the new state, while a failure keeps the last stored entitlement and
 * attaches a shortened error message.
 */
package com.evnovia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.core.util.AtomicFile
import com.evnovia.app.model.MembershipState
import com.evnovia.app.model.MembershipTier
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SubscriptionRepository(
    context: Context,
    private val client: OkHttpClient = OkHttpClient(),
    private val cipher: LocalPayloadCipher = AndroidKeystorePayloadCipher()
) {

    private companion object {
        const val PREFERENCES: String = "mekomi_subscription_install"
        const val KEY_DEVICE_ID: String = "anonymous_device_id"
        const val FILE_NAME: String = "private-entitlement.bin"
        const val ENCRYPTION_PURPOSE: String = "mekomi/subscription/v1"
        const val STATUS_URL: String = "https://checkout.example/api/billing/status"
        const val CHECKOUT_ORIGIN: String = "https://checkout.example"
        const val MAX_TOKEN_CHARS: Int = 2048
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Accepts 16 to 96 letters, digits, underscores or hyphens, so a generated 36-character
         * UUID string matches.
         */
        val DEVICE_PATTERN = Regex("^[A-Za-z0-9_-]{16,96}$")
        val ALLOWED_PLAN_KEYS = setOf("plus-monthly", "pro-monthly", "pro-yearly")
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val file = AtomicFile(File(context.filesDir, FILE_NAME))
    /**
     * Guards `stored` and the entitlement file, so a token read and a refresh's update never
     * interleave.
     */
    private val lock = Any()

    // 保存済みの ID が形式に合わなければ新しく生成して保存する。
    private val deviceId: String = prefs.getString(KEY_DEVICE_ID, null)
        ?.takeIf { DEVICE_PATTERN.matches(it) }
        ?: UUID.randomUUID().toString().also { generated ->
            prefs.edit { putString(KEY_DEVICE_ID, generated) }
        }
    /**
     * Declared after file, lock and deviceId because properties initialize in order and the loader
     * and stateFrom read them; it is null when no usable file exists.
     */
    private var stored: StoredEntitlement? = loadStoredEntitlement()

    private val _state = MutableStateFlow(stateFrom(stored))
    val state: StateFlow<MembershipState> = _state.asStateFlow()

    fun checkoutUrl(planKey: String): String {
        // Unknown keys fall back to pro-monthly rather than failing, so "gold" yields
        // plan=pro-monthly.
        val safePlan = planKey.takeIf { it in ALLOWED_PLAN_KEYS } ?: "pro-monthly"
        return "$CHECKOUT_ORIGIN/plans?device=$deviceId&plan=$safePlan"
    }

    suspend fun acceptEntitlementToken(token: String): Result<MembershipState> {
        // Checked before any network call; a 2049-character token fails with invalid_token.
        if (token.isBlank() || token.length > MAX_TOKEN_CHARS) {
            return Result.failure(IllegalArgumentException("invalid_token"))
        }
        return refreshWithToken(token)
    }

    suspend fun refresh(): Result<MembershipState> {
        // With no stored token, this succeeds with the current state and sends no request.
        val token = synchronized(lock) { stored?.token } ?: return Result.success(_state.value)
        return refreshWithToken(token)
    }

    private fun refreshWithToken(token: String): Result<MembershipState> {
        // Marks the refresh and clears the old error before the request, which execute() runs on
        // the calling thread.
        _state.value = _state.value.copy(isRefreshing = true, errorMessage = null)
        return runCatching {
            val body = JSONObject()
                .put("token", token)
                .put("deviceId", deviceId)
                .toString()
                .toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(STATUS_URL)
                .post(body)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A blank body becomes "{}", giving verification_failed; a non-JSON body makes
                    // JSONObject throw, and that exception's message becomes the error instead.
                    val code = JSONObject(text.ifBlank { "{}" }).optString("error", "verification_failed")
                    throw IllegalStateException(code)
                }
                val newEntitlement = SubscriptionCodec.decodeServerResponse(text)
                    ?: throw IllegalStateException("invalid_server_response")
                // `stored` is assigned before the file write, so if saving throws, onFailure
                // derives state from the new entitlement.
                synchronized(lock) {
                    stored = newEntitlement
                    saveStoredEntitlement(newEntitlement)
                }
                // This value becomes _state in onSuccess; any thrown error goes to onFailure,
                // which keeps at most 100 characters of the message.
                stateFrom(newEntitlement)
            }
        }.onSuccess { newState ->
            _state.value = newState
        }.onFailure { error ->
            _state.value = stateFrom(stored).copy(
                isRefreshing = false,
                errorMessage = error.message?.take(100)
            )
        }
    }

    private fun loadStoredEntitlement(): StoredEntitlement? {
        synchronized(lock) {
            if (!file.baseFile.exists()) return null
            // Any read, decrypt or decode error yields null, so a damaged file starts the state at
            // FREE.
            return runCatching {
                val encrypted = file.openRead().use { it.readBytes() }
                // Decryption must use the same purpose string that saveStoredEntitlement passes to
                // encrypt.
                val clear = cipher.decrypt(encrypted, ENCRYPTION_PURPOSE)
                SubscriptionCodec.decodeStored(String(clear, StandardCharsets.UTF_8))
            }.getOrNull()
        }
    }

    /**
     * Called only from refreshWithToken while the lock is held.
     */
    private fun saveStoredEntitlement(entitlement: StoredEntitlement) {
        val output = file.startWrite()
        try {
            val clear = SubscriptionCodec
                .encodeStored(entitlement)
                .toByteArray(StandardCharsets.UTF_8)
            output.write(cipher.encrypt(clear, ENCRYPTION_PURPOSE))
            // finishWrite commits the new contents; on any error, failWrite discards them, keeping
            // the previous file, and the error is rethrown.
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    private fun stateFrom(entitlement: StoredEntitlement?): MembershipState {
        // True only when the expiry lies strictly after now; a missing entitlement or expiry gives
        // false, and an expiry equal to now gives FREE.
        val hasActiveTier = entitlement?.validUntilMillis?.let { it > System.currentTimeMillis() } == true
        // An expired entitlement still reports its validUntilMillis while tier is FREE; the `!!`
        // holds because hasActiveTier implies a non-null entitlement.
        return MembershipState(
            tier = if (hasActiveTier) entitlement!!.tier else com.evnovia.app.model.MembershipTier.FREE,
            validUntilMillis = entitlement?.validUntilMillis,
            checkoutDeviceId = deviceId
        )
    }
}

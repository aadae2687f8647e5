package com.evnovia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evnovia.app.data.SubscriptionRepository
import com.evnovia.app.model.ChatUiState
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import com.evnovia.stubs.AndroidKeyStoreStub
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Starts the app as a new user would: the keystore stand-in first, then MainActivity, which is
 * closed after the test.
 */
class AppDriver : TestRule {
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var viewModel: ChatViewModel

    val state: ChatUiState get() = viewModel.uiState.value

    override fun apply(base: Statement, description: Description): Statement = compose.apply(
        object : Statement() {
            override fun evaluate() {
                prepare()
                try {
                    base.evaluate()
                } finally {
                    if (::scenario.isInitialized) scenario.close()
                }
            }
        },
        description,
    )

    private fun prepare() {
        // Robolectric keeps the files directory between tests of one run: every start is a new install.
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // The view model factory caches the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStub.register()
        // A device with room for models and no connection: the servers that tests play run on this machine.
        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
        ProxySelector.setDefault(Offline)
        // Library manifests are not merged here, so WorkManager gets the test driver instead of its initializer.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** Places a non-empty file where LocalModelStore keeps the active model. */
    fun placeModel(bytes: ByteArray = "model weights".toByteArray()) = File(context.filesDir, "models/active_model.litertlm")
        .apply { parentFile?.mkdirs() }.writeBytes(bytes)

    fun launch(intent: Intent? = null): AppDriver {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        scenario.onActivity { viewModel = ViewModelProvider(it)[ChatViewModel::class.java] }
        compose.waitForIdle()
        return this
    }

    fun restart(): AppDriver {
        scenario.close()
        return launch()
    }

    /** Runs the main looper, where the view model's coroutines resume, until the state meets the condition. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: (ChatUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition(state)) {
            check(System.currentTimeMillis() < deadline) { "state not reached: $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    /** Answers the activity that the app has just started for a result, as that activity would; returns its request. */
    fun answerStartedActivity(result: Intent): Intent {
        lateinit var request: Intent
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            request = shadow.nextStartedActivityForResult.intent
            shadow.receiveResult(request, Activity.RESULT_OK, result)
        }
        return request
    }

    /** Opens a screen from the chat screen's "more" menu. */
    fun open(title: Int) {
        compose.onNodeWithText(string(R.string.more)).performClick()
        compose.onNodeWithText(string(title)).performClick()
        compose.waitForIdle()
    }

    /** Makes this install a paid member the way the app does: a billing answer saved by SubscriptionRepository. */
    fun makeMember(tier: String = "PRO", plan: String = "pro-monthly") = MockWebServer().use { server ->
        server.enqueue(
            MockResponse().setBody(
                JSONObject().put("active", true).put("token", "t".repeat(40)).put("tier", tier).put("plan", plan)
                    .put("validUntil", System.currentTimeMillis() + 86_400_000L).toString(),
            ),
        )
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().url(server.url("/status")).build()) }.build()
        runBlocking { SubscriptionRepository(context, client).acceptEntitlementToken("t".repeat(40)) }.getOrThrow()
    }

    /** Sends a debug build's broadcast as the adb shell does, holding DUMP. */
    fun sendDebugBroadcast(intent: Intent) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.DUMP)
        context.sendBroadcast(intent)
    }

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Every host but this machine is out of reach, as on a device without a connection. */
    private object Offline : ProxySelector() {
        private val closedPort = ServerSocket(0).use { it.localPort }

        override fun select(uri: URI): List<Proxy> =
            if (uri.host == "localhost" || uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY)
            else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))

        override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
    }
}

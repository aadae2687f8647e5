/*
 * Exercises the model library on a fresh install per test. It covers the catalog and its plan
 * gate, and downloads run as WorkManager work whose id is saved in the model preferences. It also
 * covers resumable, checksum-checked transfers, the promotion of finished downloads and prepared
 * updates into the active model file, import from the system picker, and removal. Model hosts are
 * played by local MockWebServer instances, reached through a client interceptor that keeps only
 * the path. The helpers at the end build catalog JSON, hash bytes and serve picked files through a
 * content provider.
 */
package com.evnovia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.edit
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.evnovia.app.data.LocalModelStore
import com.evnovia.app.data.ModelCatalogRepository
import com.evnovia.app.data.ModelPreferences
import com.evnovia.app.download.ModelArtifact
import com.evnovia.app.download.ModelDownloadWorker
import com.evnovia.app.download.ModelDownloader
import com.evnovia.app.download.selectManagedUpdateTarget
import com.evnovia.app.model.DownloadableModel
import com.evnovia.app.model.ModelPhase
import com.evnovia.app.model.ModelTier
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose
    /**
     * Opens the same preferences file the app writes, so a test can seed keys before launch and
     * read back what the app stored.
     */
    private val prefs get() = app.context.getSharedPreferences(ModelPreferences.FILE_NAME, Context.MODE_PRIVATE)
    /**
     * A new LocalModelStore on each read. It is used for its file locations (active model,
     * download part, ready and update files) and to create the model directory.
     */
    private val store get() = LocalModelStore(app.context)
    /**
     * Holds 300,000 bytes of the repeating values 0 to 250. The 251-byte cycle does not line up
     * with the 100,000-byte split used for resuming (100,000 mod 251 is 102), so a tail written at
     * the wrong offset would not match.
     */
    private val weights = ByteArray(300_000) { (it % 251).toByte() }

    @Test
    fun libraryDownloadIsGatedCancelledAndFailsOffline() {
        app.launch()
        // Waiting for EMPTY first keeps the clicks below from running while the start is still
        // loading.
        app.waitFor { it.modelPhase == ModelPhase.EMPTY }
        // No model yet: the chat screen offers the recommended model and the library.
        compose.onNodeWithText(app.string(R.string.download_and_start)).assertExists()
        compose.onNodeWithText(app.string(R.string.choose_another_model)).performClick()
        // Waits for the catalog refresh to end so the list checked below is complete.
        app.waitFor { !it.isCatalogRefreshing }
        compose.onNodeWithText("Qwen 3 0.6B · " + app.string(R.string.recommended_badge)).assertExists()
        // Each entry line joins tier, RAM and size with " · "; the sizes come from the built-in
        // catalog.
        compose.onNodeWithText(app.string(R.string.model_light) + " · " + app.string(R.string.model_ram, 2) + " · 328 MB").assertExists()
        compose.onNodeWithText(app.string(R.string.model_quality) + " · " + app.string(R.string.model_ram, 8) + " · 1.6 GB").assertExists()
        // Four entries carry the upgrade label on the free plan; downloads[4] below is one of
        // them.
        compose.onAllNodesWithText(app.string(R.string.model_requires_upgrade)).assertCountEquals(4)
        val downloads = compose.onAllNodesWithText(app.string(R.string.download_model))

        // A model outside the free plan is not downloaded.
        downloads[4].performScrollTo().performClick()
        // A gated click only sets a notice; no work is enqueued, so no work id is saved.
        assertEquals(app.string(R.string.model_requires_upgrade), app.state.noticeMessage)
        assertNull(prefs.getString(ModelPreferences.KEY_DOWNLOAD_WORK_ID, null))

        // Waiting for a network, then cancelled: the work stops and its files go.
        downloads[0].performScrollTo().performClick()
        // The work waits on its constraint, which the test driver leaves unmet, yet the phase
        // already shows DOWNLOADING.
        app.waitFor { it.modelPhase == ModelPhase.DOWNLOADING }
        // The chosen model is saved as pending before any byte arrives; the next test shows the
        // app following such work after a launch.
        assertEquals(ModelCatalogRepository.QWEN3_FAST_ID, prefs.getString(ModelPreferences.KEY_PENDING_MODEL_ID, null))
        store.ensureModelDirectory()
        // A partial file is written by hand to check that cancelling deletes it.
        store.downloadPart.writeBytes(weights)
        compose.onNodeWithText(app.string(R.string.download_cancel)).performScrollTo().performClick()
        app.waitFor { it.modelPhase == ModelPhase.EMPTY }
        assertFalse(store.downloadPart.exists())
        // Every work item with the download tag, not only the last one, must end CANCELLED.
        assertTrue(workInfos().all { it.state == WorkInfo.State.CANCELLED })

        // With the network up but the model host out of reach, each attempt fails and the last one ends it.
        downloads[0].performScrollTo().performClick()
        // A second click enqueues new work with a new id, read back from the preferences.
        val workId = UUID.fromString(prefs.getString(ModelPreferences.KEY_DOWNLOAD_WORK_ID, null))
        // A test driver exists because AppDriver set up WorkManager through
        // WorkManagerTestInitHelper.
        val driver = WorkManagerTestInitHelper.getTestDriver(app.context)!!
        // Each retry waits for the network again, which the test driver reports as met.
        app.waitFor {
            // Each time the work is ENQUEUED again after a failed try, its constraints are marked
            // met so the next try runs at once. The Offline proxy selector then makes the
            // connection fail.
            if (workInfos().single { info -> info.id == workId }.state == WorkInfo.State.ENQUEUED) driver.setAllConstraintsMet(workId)
            // The loop ends once the failure reaches the UI state.
            it.errorMessage != null
        }
        assertEquals(app.string(R.string.download_failed), app.state.errorMessage)
        // FAILED rather than ENQUEUED shows that the worker stopped after its last attempt instead
        // of asking to retry.
        assertEquals(WorkInfo.State.FAILED, workInfos().single { it.id == workId }.state)
        // A failed download offers a retry button.
        compose.onNodeWithText(app.string(R.string.retry)).assertExists()
    }

    /**
     * Work enqueued before launch, with its id and pending model saved, is picked up by the app at
     * start and followed to READY.
     */
    @Test
    fun downloadRunningAtStartIsFollowedVerifiedPromotedAndLoaded() = MockWebServer().use { server ->
        val sha256 = sha256(weights)
        // The first response is a Git LFS pointer that gives the file's SHA-256 and size. The
        // worker's input carries no checksum, and the assertions below find the pointer's values
        // saved for the active model.
        server.enqueue(MockResponse().setBody("version https://git-lfs.github.com/spec/v1\noid sha256:$sha256\nsize ${weights.size}\n"))
        // The second response is the weights themselves, which must hash to the pointer's oid.
        server.enqueue(MockResponse().setBody(Buffer().write(weights)))
        val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
            .setInputData(
                workDataOf(
                    ModelDownloadWorker.KEY_NAME to "Qwen 3 0.6B",
                    ModelDownloadWorker.KEY_URL to server.url("/model").toString(),
                    ModelDownloadWorker.KEY_POINTER_URL to server.url("/pointer").toString(),
                ),
            )
            .addTag(ModelDownloadWorker.TAG)
            .build()
        // commit = true writes synchronously, so the keys are on disk before the app starts.
        prefs.edit(commit = true) {
            putString(ModelPreferences.KEY_PENDING_MODEL_ID, ModelCatalogRepository.QWEN3_FAST_ID)
            putString(ModelPreferences.KEY_PENDING_NAME, "Qwen 3 0.6B")
            putString(ModelPreferences.KEY_DOWNLOAD_WORK_ID, request.id.toString())
        }
        // Enqueued through the test WorkManager, whose synchronous executor runs the work once it
        // is due.
        WorkManager.getInstance(app.context).enqueue(request)

        app.launch()
        app.waitFor { it.modelPhase == ModelPhase.READY }
        // The pointer is the first request the worker makes.
        assertEquals("/pointer", server.takeRequest().path)
        assertEquals("Qwen 3 0.6B", app.state.modelName)
        assertEquals(ModelCatalogRepository.QWEN3_FAST_ID, app.state.selectedModelId)
        // The checksum and size recorded for the active model come from the pointer.
        assertEquals(sha256, prefs.getString(ModelPreferences.KEY_ACTIVE_SHA256, null))
        assertEquals(weights.size.toLong(), prefs.getLong(ModelPreferences.KEY_MODEL_SIZE, 0))
        // Promotion clears the pending download keys.
        assertNull(prefs.getString(ModelPreferences.KEY_PENDING_MODEL_ID, null))
        assertArrayEquals(weights, store.activeModel.readBytes())
        // The ready file is gone after promotion, so no second copy of the weights is left.
        assertFalse(store.downloadReady.exists())
    }

    /**
     * Runs the worker and the downloader directly, without the app's UI.
     */
    @Test
    fun workerRejectsAWrongChecksumAndDownloaderResumesAPartialFile() = MockWebServer().use { server ->
        store.ensureModelDirectory()
        // Only one response is queued, for the model itself; the worker's input already gives the
        // checksum and size.
        server.enqueue(MockResponse().setBody(Buffer().write(weights)))
        // TestListenableWorkerBuilder builds the worker outside WorkManager, so doWork runs once,
        // on this thread through runBlocking.
        val worker = TestListenableWorkerBuilder<ModelDownloadWorker>(app.context)
            .setInputData(
                workDataOf(
                    ModelDownloadWorker.KEY_NAME to "model",
                    ModelDownloadWorker.KEY_URL to server.url("/model").toString(),
                    ModelDownloadWorker.KEY_POINTER_URL to server.url("/pointer").toString(),
                    ModelDownloadWorker.KEY_SHA256 to "0".repeat(64),
                    ModelDownloadWorker.KEY_SIZE to weights.size.toLong(),
                ),
            )
            .setRunAttemptCount(3)
            .build()
        // Sixty-four zeros do not match the weights' hash. At run attempt 3 the test expects
        // Failure rather than Retry.
        assertTrue(runBlocking { worker.doWork() } is androidx.work.ListenableWorker.Result.Failure)
        // A failed checksum leaves neither the part file nor the ready file behind.
        assertFalse(store.downloadPart.exists())
        assertFalse(store.downloadReady.exists())

        // A partial file is completed with a range request and the checksum covers the whole file.
        val artifact = ModelArtifact(server.url("/model").toString(), server.url("/pointer").toString(), sha256(weights), weights.size.toLong())
        // The part file holds the first 100,000 of 300,000 bytes.
        store.downloadPart.writeBytes(weights.copyOf(100_000))
        // Answers 206 with the remaining 200,000 bytes, as a server that honours Range would.
        server.enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(weights.copyOfRange(100_000, weights.size))))
        // The progress callback is ignored here.
        val resolved = runBlocking { ModelDownloader().download(artifact, store.downloadPart, store.downloadReady) { _, _, _ -> } }
        // Drops the request the worker made above, since recorded requests are taken in arrival
        // order.
        server.takeRequest()
        // The range starts at the part file's length, 100,000, and is open-ended.
        assertEquals("bytes=100000-", server.takeRequest().getHeader("Range"))
        // The returned hash covers the part and the tail together, so it equals the hash of all
        // 300,000 bytes.
        assertEquals(sha256(weights), resolved.sha256)
        assertArrayEquals(weights, store.downloadReady.readBytes())

        // A server that ignores the range sends the whole file, which replaces the partial one.
        store.downloadPart.writeBytes(weights.copyOf(100_000))
        // A plain 200 with the full body, as from a server that ignores Range.
        server.enqueue(MockResponse().setBody(Buffer().write(weights)))
        runBlocking { ModelDownloader().download(artifact, store.downloadPart, store.downloadReady) { _, _, _ -> } }
        // Had the body been appended to the part, the file would hold 400,000 bytes; it holds
        // exactly the weights.
        assertArrayEquals(weights, store.downloadReady.readBytes())
    }

    @Test
    fun catalogMergesManagedDiscoveredAndBuiltInModelsAndKeepsThemOffline() {
        val server = MockWebServer()
        // Answers by path only: the managed catalog, the gallery's listing of allowlist files and
        // one allowlist at /10. Every other path gets 404, so /9, /11 and the notes file return
        // nothing.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/models/catalog-v1.json" -> MockResponse().setBody(
                    JSONObject().put("schemaVersion", 1).put("catalogVersion", 3).put(
                        "models",
                        JSONArray().put(managed(ModelCatalogRepository.QWEN3_FAST_ID, "Qwen Fast Managed", "litert-community/Qwen3-0.6B", "fast.litertlm"))
                            .put(managed("extra-model", "Extra", "org/extra", "extra.litertlm")),
                    ).toString(),
                )
                "/repos/google-ai-edge/gallery/contents/model_allowlists" -> MockResponse().setBody(
                    JSONArray().put(listing("1_0_9.json", "https://host/9")).put(listing("1_0_10.json", "https://host/10"))
                        .put(listing("1_0_11.json", "http://host/11")).put(listing("notes.json", "https://host/notes")).toString(),
                )
                "/10" -> MockResponse().setBody(
                    JSONObject().put(
                        "models",
                        JSONArray().put(allowed("org/big", "big.litertlm", 1_500_000_000)).put(allowed("org/small", "small.litertlm", 500_000_000))
                            .put(allowed("org/extra", "extra.litertlm", 600_000_000)).put(allowed("google/gemma-x", "g.litertlm", 400_000_000))
                            .put(allowed("org/task", "task.task", 400_000_000)),
                    ).toString(),
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Keeps only the encoded path and sends every request to the local server, whatever host
        // the repository asks for.
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().url(server.url(it.request().url.encodedPath)).build()) }.build()
        val builtIn = ModelCatalogRepository.builtInModels().map { it.id }
        // The managed fast model takes its built-in entry's place, extra-model follows the
        // built-ins, and gallery entries come last with ids of the form gallery:repo:file. The
        // entries for org/extra (same repo and file as extra-model), google/gemma-x and the .task
        // file are left out, and small comes before big.
        val expected = builtIn + listOf("extra-model", "gallery:org/small:small.litertlm", "gallery:org/big:big.litertlm")

        // The repository gets the test's client, so all of its requests reach the local server.
        val models = runBlocking { ModelCatalogRepository(app.context, client).refresh() }
        assertEquals(expected, models.map { it.id })
        // The managed entry's name replaces the built-in name for the same id, which stays first.
        assertEquals("Qwen Fast Managed", models.first().name)
        // The last entry, the 1,500,000,000-byte gallery model, is placed in the BALANCED tier.
        assertEquals(ModelTier.BALANCED, models.last().tier)

        // Offline, each source falls back to its cache; without caches only the built-in list is left.
        server.shutdown()
        // With the server down, each source is read from the cache written by the first refresh,
        // giving the same list.
        assertEquals(expected, runBlocking { ModelCatalogRepository(app.context, client).refresh() }.map { it.id })
        app.context.filesDir.resolve("catalog").deleteRecursively()
        // With the cache directory removed and no server, only the built-in ids are left.
        assertEquals(builtIn, runBlocking { ModelCatalogRepository(app.context, client).refresh() }.map { it.id })
    }

    @Test
    fun updateTargetFollowsReplacementsHebrewMovesAndMemory() {
        val fast = model(ModelCatalogRepository.QWEN3_FAST_ID, minRamGb = 2)
        val general = model(ModelCatalogRepository.QWEN3_GENERAL_ID, minRamGb = 5)
        val replacement = model("new-dicta", minRamGb = 4, replaces = setOf(ModelCatalogRepository.DICTA_FAST_ID))
        val models = listOf(fast, general, replacement)
        // Asks for the update target of an installed model from its id, repository, file and the
        // device RAM in GB, and returns the target's id or null.
        fun target(id: String, ram: Double, repo: String = "org/repo", file: String = "m.litertlm", list: List<DownloadableModel> = models) =
            selectManagedUpdateTarget(list, id, repo, file, "name", ram)?.id

        // A model listed in replacesModelIds moves to its replacement when there is enough RAM.
        // 3.6 GB passes the 4 GB minimum and 3.4 GB does not, so the check is not a plain ram >=
        // minRamGb.
        assertEquals("new-dicta", target(ModelCatalogRepository.DICTA_FAST_ID, 3.6))
        assertNull(target(ModelCatalogRepository.DICTA_FAST_ID, 3.4))
        // Matched by repository rather than id: an old Qwen2.5-1.5B install moves to the general
        // model, whose minimum is 5 GB, on a 6 GB device.
        assertEquals(ModelCatalogRepository.QWEN3_GENERAL_ID, target("any", 6.0, repo = "litert-community/Qwen2.5-1.5B-Instruct"))
        // An id absent from the list can still move: smollm2-360m maps to the fast model at 3 GB.
        assertEquals(ModelCatalogRepository.QWEN3_FAST_ID, target("smollm2-360m", 3.0))
        // A model that is already its own target returns its own id.
        assertEquals(ModelCatalogRepository.QWEN3_FAST_ID, target(ModelCatalogRepository.QWEN3_FAST_ID, 3.0))
        // With the only entry not server-managed, no target is found.
        assertNull(target(ModelCatalogRepository.QWEN3_FAST_ID, 3.0, list = listOf(fast.copy(isServerManaged = false))))
        // An unknown id with a generic repo and file has no target, even with 16 GB.
        assertNull(target("unknown", 16.0))
    }

    @Test
    fun importCopiesAndLoadsAModelFileForProOnly() {
        // Registers the picker's provider under the authority that PickedFiles.place puts into its
        // URIs.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val model = PickedFiles.place(app.context, "my-model.litertlm", weights)
        val text = PickedFiles.place(app.context, "notes.txt", "text".toByteArray())
        app.launch()
        app.open(R.string.model_library)
        // On the free plan, picking a model file only shows a notice.
        pick(model)
        app.waitFor { it.noticeMessage != null }
        assertEquals(app.string(R.string.manual_model_requires_pro), app.state.noticeMessage)

        // makeMember saves a PRO entitlement, and the restart brings the app up again as a member.
        app.makeMember()
        app.restart()
        app.open(R.string.model_library)
        pick(text)
        // The text file is refused with the wrong-format error.
        app.waitFor { it.errorMessage != null }
        assertEquals(app.string(R.string.error_wrong_format), app.state.errorMessage)
        pick(model)
        // The model file is copied into the active slot and loaded.
        app.waitFor { it.modelPhase == ModelPhase.READY }
        assertEquals("my-model.litertlm", app.state.modelName)
        assertArrayEquals(weights, store.activeModel.readBytes())
        // 300,000 / 1024 = 292.97, shown as 293 KB.
        compose.onNodeWithText("my-model.litertlm · 293 KB").assertExists()
    }

    @Test
    fun activeModelOutsideThePlanIsShownAndRemovalReturnsToEmpty() {
        app.placeModel()
        // Marks the placed file as a model that the free plan does not include.
        prefs.edit(commit = true) { putString(ModelPreferences.KEY_ACTIVE_MODEL_ID, ModelCatalogRepository.DICTA_QUALITY_ID) }
        app.launch()
        // A model outside the plan still loads; the screen only warns.
        app.waitFor { it.modelPhase == ModelPhase.READY }
        compose.onNodeWithText(app.string(R.string.active_model_requires_upgrade)).assertExists()
        compose.onNodeWithText(app.string(R.string.choose_another_model)).performClick()
        // Removal asks for confirmation before anything is deleted.
        compose.onNodeWithText(app.string(R.string.remove_model)).performClick()
        compose.onNodeWithText(app.string(R.string.remove_model_body)).assertExists()
        compose.onNodeWithText(app.string(R.string.remove)).performClick()
        app.waitFor { it.modelPhase == ModelPhase.EMPTY }
        // Removing the model deletes the file and clears the saved id.
        assertFalse(store.activeModel.exists())
        assertNull(prefs.getString(ModelPreferences.KEY_ACTIVE_MODEL_ID, null))
        // After a restart nothing is loaded, so the removal was saved.
        app.restart()
        app.waitFor { it.modelPhase == ModelPhase.EMPTY }
    }

    @Test
    fun preparedUpdateIsPromotedAtStartAndTheSwitchStopsUpdates() {
        app.placeModel()
        // Sets up a prepared update before launch: its file and its keys, including a limit of
        // 4096 tokens.
        store.updateReady.writeBytes(weights)
        prefs.edit(commit = true) {
            putString(ModelPreferences.KEY_ACTIVE_MODEL_ID, ModelCatalogRepository.QWEN3_FAST_ID)
            putString(ModelPreferences.KEY_UPDATE_MODEL_ID, ModelCatalogRepository.QWEN3_GENERAL_ID)
            putString(ModelPreferences.KEY_UPDATE_NAME, "Qwen 3 1.7B")
            putString(ModelPreferences.KEY_UPDATE_SHA256, sha256(weights))
            putInt(ModelPreferences.KEY_UPDATE_MAX_TOKENS, 4096)
        }
        app.launch()
        // The update is promoted at start before loading, so READY reports the new model.
        app.waitFor { it.modelPhase == ModelPhase.READY }
        assertEquals("Qwen 3 1.7B", app.state.modelName)
        assertEquals(ModelCatalogRepository.QWEN3_GENERAL_ID, app.state.selectedModelId)
        // The update's token limit becomes the active one.
        assertEquals(4096, prefs.getInt(ModelPreferences.KEY_ACTIVE_MAX_TOKENS, 0))
        assertNull(prefs.getString(ModelPreferences.KEY_UPDATE_MODEL_ID, null))
        assertArrayEquals(weights, store.activeModel.readBytes())

        val updates = WorkManager.getInstance(app.context)
        // The periodic update work is scheduled under one unique name.
        assertEquals(WorkInfo.State.ENQUEUED, updates.getWorkInfosForUniqueWork("evnovia-model-update").get().single().state)
        app.open(R.string.model_library)
        // onNode requires exactly one match, here the screen's auto-update switch.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        app.waitFor { !it.autoUpdatesEnabled }
        assertFalse(prefs.getBoolean(ModelPreferences.KEY_AUTO_UPDATES, true))
        // Turning updates off cancels the scheduled unique work and saves false.
        assertEquals(WorkInfo.State.CANCELLED, updates.getWorkInfosForUniqueWork("evnovia-model-update").get().single().state)
    }

    /**
     * Returns all work with the download tag, in any state.
     */
    private fun workInfos() = WorkManager.getInstance(app.context).getWorkInfosByTag(ModelDownloadWorker.TAG).get()

    /** Hands a file to the library's import as the system picker would. */
    private fun pick(uri: Uri) {
        // The manual-model button starts the picker for a result.
        compose.onNodeWithText(app.string(R.string.manual_model)).performClick()
        // The answer carries only the picked file's URI.
        app.answerStartedActivity(Intent().setData(uri))
    }

    /**
     * Lower-case hex with two digits per byte, 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Builds a managed catalog entry with a fixed revision, checksum, 400 MB size, 3 GB minimum,
     * 2048-token context and LIGHT tier; only id, name, repo and file vary.
     */
    private fun managed(id: String, name: String, repo: String, file: String) = JSONObject()
        .put("id", id).put("name", name).put("repoId", repo).put("fileName", file).put("revision", "a".repeat(40))
        .put("sha256", "b".repeat(64)).put("sizeBytes", 400_000_000).put("minRamGb", 3).put("maxContextTokens", 2048).put("tier", "LIGHT")

    /**
     * Builds a gallery listing item: an allowlist file name and its download URL.
     */
    private fun listing(name: String, url: String) = JSONObject().put("name", name).put("download_url", url)

    /**
     * Builds a gallery allowlist entry for chat, with its repo, file and size in bytes.
     */
    private fun allowed(repo: String, file: String, size: Long) = JSONObject()
        .put("modelId", repo).put("modelFile", file).put("commitHash", "c".repeat(40)).put("sizeInBytes", size)
        .put("taskTypes", JSONArray().put("llm_chat"))

    /**
     * Builds a server-managed model where only the id, the minimum RAM and the replaced ids vary.
     */
    private fun model(id: String, minRamGb: Int, replaces: Set<String> = emptySet()) = DownloadableModel(
        id = id, name = id, repoId = "org/$id", fileName = "$id.litertlm", revision = "a".repeat(40), sha256 = "b".repeat(64),
        sizeBytes = 1, minRamGb = minRamGb, maxContextTokens = 1024, tier = ModelTier.LIGHT, replacesModelIds = replaces,
        isServerManaged = true,
    )

    /** Files that the system picker hands over, with their names and sizes. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        // Answers every query with one row, as a picker's provider would: the last path segment as
        // the display name and the file's length as the size.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(uri.lastPathSegment, file(uri).length()))
            }
        // Opens the file read-only, whatever mode is asked for.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        // Files live in the app's cache directory under the URI's last segment; context is set
        // once the provider is attached.
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)

        companion object {
            const val AUTHORITY = "com.evnovia.test.files"
            // Writes the bytes to the cache directory and returns a content URI that the provider
            // resolves back to that file.
            fun place(context: Context, name: String, bytes: ByteArray): Uri {
                File(context.cacheDir, name).writeBytes(bytes)
                return Uri.parse("content://$AUTHORITY/$name")
            }
        }
    }
}

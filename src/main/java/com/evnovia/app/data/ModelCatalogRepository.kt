/*
 * Assembles the downloadable model list from a hard-coded built-in list, a managed catalog and a
 * discovered allowlist, and reads creative packs from the managed catalog. Each remote body is
 * parsed before writeValidatedCache stores it under filesDir/catalog, so a cache file holds a body
 * that parsed when it was written. refresh and managedModels fetch on the IO dispatcher and fall
 * back to those caches on failure, while availableModels and availableCreativePacks read only the
 * caches. mergeCatalogs then layers managed overrides onto the built-ins and appends new managed
 * and discovered entries.
 */
package com.evnovia.app.data

import android.content.Context
import com.evnovia.app.model.CreativePack
import com.evnovia.app.model.CreativePackKind
import com.evnovia.app.model.CreativePackStatus
import com.evnovia.app.model.DownloadableModel
import com.evnovia.app.model.ModelCapability
import com.evnovia.app.model.ModelTier
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ModelCatalogRepository(
    private val context: Context,
    private val client: OkHttpClient = ModelNetwork.client
) {
    /**
     * Holds both cache files, plus their temporary .tmp siblings during writes.
     */
    private val catalogDir = File(context.filesDir, "catalog")
    private val cachedManagedCatalog = File(catalogDir, "managed-models.json")
    private val cachedAllowlist = File(catalogDir, "official-models.json")

    /**
     * Does no network I/O; a missing or unparsable cache contributes nothing, so the result always
     * contains at least the built-in models.
     */
    fun availableModels(): List<DownloadableModel> = mergeCatalogs(
        loadManagedCatalog(),
        loadCachedAllowlist()
    )

    /**
     * Parsing is all-or-nothing: one invalid pack, or a failed schema check, makes every pack
     * disappear rather than just the bad one.
     */
    fun availableCreativePacks(): List<CreativePack> =
        cachedManagedCatalog.takeIf(File::exists)?.let { file ->
            runCatching { parseCreativePacks(file.readText()) }.getOrDefault(emptyList())
        }.orEmpty()

    suspend fun refresh(): List<DownloadableModel> = withContext(Dispatchers.IO) {
        // runCatching catches network, JSON and validation errors alike, and each source falls
        // back to its own cache independently, so a failed discovery fetch does not discard a
        // fresh managed result.
        val managed = runCatching(::downloadManagedCatalog).getOrElse { loadManagedCatalog() }
        val discovery = runCatching(::downloadDiscoveryCatalog).getOrElse { loadCachedAllowlist() }
        mergeCatalogs(managed, discovery)
    }

    suspend fun managedModels(): List<DownloadableModel> = withContext(Dispatchers.IO) {
        // Unlike refresh, this surfaces failure: with no usable cache, the original download
        // exception is rethrown instead of returning an empty list.
        runCatching(::downloadManagedCatalog).getOrElse { cause ->
            loadManagedCatalog().ifEmpty { throw cause }
        }
    }

    private fun downloadManagedCatalog(): List<DownloadableModel> {
        val request = Request.Builder()
            .url(MANAGED_CATALOG_URL)
            .header("User-Agent", USER_AGENT)
            .header("Cache-Control", "no-cache")
            .build()
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Managed catalog HTTP ${response.code}")
            response.body?.string() ?: throw IOException("Empty managed catalog")
        }
        val models = parseManagedCatalog(body)
        // An empty model list counts as an error, so it never replaces the cache, and refresh
        // falls back to the previously cached catalog.
        if (models.isEmpty()) throw IOException("Managed catalog contains no models")
        // The cache is written only after parsing and validation succeed; an IOException from the
        // write still fails this call, so refresh then falls back to loadManagedCatalog.
        writeValidatedCache(cachedManagedCatalog, body)
        return models
    }

    private fun downloadDiscoveryCatalog(): List<DownloadableModel> {
        // Discovery takes two requests: a directory listing, then the newest allowlist file that
        // the listing names.
        val listRequest = Request.Builder()
            .url(GALLERY_ALLOWLIST_DIRECTORY)
            .header("User-Agent", USER_AGENT)
            .build()

        val body = client.newCall(listRequest).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Catalog HTTP ${response.code}")
            response.body?.string() ?: throw IOException("Empty catalog directory")
        }

        // Picks the highest numeric version among entries named 1_0_<n>.json with an https
        // download_url; given 1_0_4.json and 1_0_10.json, version 10 wins because the comparison
        // is on integers, not strings.
        val latestAllowlist = JSONArray(body)
            .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            .mapNotNull { item ->
                val name = item.optString("name")
                val match = ALLOWLIST_NAME.matchEntire(name) ?: return@mapNotNull null
                val version = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                Triple(version, name, item.optString("download_url"))
            }
            .filter { it.third.startsWith("https://") }
            .maxByOrNull { it.first }
            ?: throw IOException("No compatible model catalog")

        val allowlistRequest = Request.Builder()
            .url(latestAllowlist.third)
            .header("User-Agent", USER_AGENT)
            .build()
        val allowlistBody = client.newCall(allowlistRequest).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Allowlist HTTP ${response.code}")
            response.body?.string() ?: throw IOException("Empty allowlist")
        }

        val models = parseAllowlist(allowlistBody)
        // There is no emptiness check here: an allowlist yielding zero usable entries still
        // replaces the cached one.
        writeValidatedCache(cachedAllowlist, allowlistBody)
        return models
    }

    /**
     * Any read or parse failure yields an empty list, which mergeCatalogs treats as having no
     * managed entries.
     */
    private fun loadManagedCatalog(): List<DownloadableModel> =
        cachedManagedCatalog.takeIf(File::exists)?.let { file ->
            runCatching { parseManagedCatalog(file.readText()) }.getOrDefault(emptyList())
        }.orEmpty()

    private fun loadCachedAllowlist(): List<DownloadableModel> =
        cachedAllowlist.takeIf(File::exists)?.let { file ->
            runCatching { parseAllowlist(file.readText()) }.getOrDefault(emptyList())
        }.orEmpty()

    /**
     * Writes the full body to a .tmp file first, so an interrupted write never touches the
     * destination; the old file is deleted before the rename.
     */
    private fun writeValidatedCache(destination: File, body: String) {
        catalogDir.mkdirs()
        val temporary = File(catalogDir, "${destination.name}.tmp")
        temporary.writeText(body)
        // If the old file cannot be deleted, the temporary copy is removed and the cached version
        // stays in place.
        if (destination.exists() && !destination.delete()) {
            temporary.delete()
            throw IOException("Could not replace cached catalog")
        }
        if (!temporary.renameTo(destination)) throw IOException("Catalog save failed")
    }

    private fun parseAllowlist(payload: String): List<DownloadableModel> {
        // getJSONArray throws when models is missing, which callers turn into a fallback or an
        // empty list; entries that fail the filters below are skipped rather than rejecting the
        // file.
        val models = JSONObject(payload).getJSONArray("models")
        return buildList {
            for (index in 0 until models.length()) {
                val item = models.getJSONObject(index)
                val fileName = item.optString("modelFile")
                val repoId = item.optString("modelId")
                val taskTypes = item.optJSONArray("taskTypes") ?: JSONArray()
                // An entry qualifies only if one of its taskTypes is exactly llm_chat.
                val supportsChat = (0 until taskTypes.length()).any {
                    taskTypes.optString(it) == "llm_chat"
                }
                if (!supportsChat || !fileName.endsWith(".litertlm") || repoId.isBlank()) continue
                // Repository ids containing this family keyword are excluded, regardless of case.
                if ("gemma" in repoId.lowercase()) continue
                // The fallback applies when name is missing; for org/model-x it becomes model-x.
                val name = item.optString("name", repoId.substringAfter('/'))
                if (isKnownHebrewWeakArtifact(repoId, fileName, name)) continue
                val commit = item.optString("commitHash")
                if (commit.isBlank()) continue
                val sizeBytes = item.optLong("sizeInBytes")
                val minRamGb = item.optInt("minDeviceMemoryInGb", 6)
                val defaults = item.optJSONObject("defaultConfig")
                // Context length prefers a positive maxContextLength, else maxTokens (default
                // 2048) with a floor of 1024, else 2048 when defaultConfig is absent, and is then
                // capped at 4096: maxContextLength 0 with maxTokens 512 gives 1024, and
                // maxContextLength 32768 gives 4096.
                val configuredContext = defaults?.let {
                    val contextLength = it.optInt("maxContextLength")
                    if (contextLength > 0) contextLength else it.optInt("maxTokens", 2048).coerceAtLeast(1024)
                } ?: 2048
                add(
                    DownloadableModel(
                        id = "gallery:${repoId.lowercase()}:$fileName",
                        name = name,
                        description = "מודל תואם שנמצא אוטומטית",
                        repoId = repoId,
                        fileName = fileName,
                        revision = commit,
                        sha256 = "",
                        sizeBytes = sizeBytes,
                        minRamGb = minRamGb,
                        maxContextTokens = configuredContext.coerceAtMost(4_096),
                        tier = if (sizeBytes <= 800_000_000L) ModelTier.LIGHT
                        else if (sizeBytes <= 2_000_000_000L) ModelTier.BALANCED else ModelTier.QUALITY,
                        capabilities = setOf(ModelCapability.CHAT)
                    )
                )
            }
        }
    }

    // Built-ins (overridden by managed entries with the same id), then extra managed models,
    // then discovered models not already present, smallest first.
    private fun mergeCatalogs(
        managed: List<DownloadableModel>,
        discovered: List<DownloadableModel>
    ): List<DownloadableModel> {
        val bundled = builtInModels()
        val managedById = managed.associateBy(DownloadableModel::id)
        // A managed entry sharing a built-in id replaces it in place, so the built-in order is
        // kept.
        val bundledModels = bundled.map { model -> managedById[model.id] ?: model }
        val remaining = managed.filter { candidate ->
            bundled.none { it.id == candidate.id }
        }
        val knownIds = (bundledModels + remaining).map(DownloadableModel::id).toSet()
        // Discovered entries are also dropped when their repo/file pair matches a known model,
        // since their prefixed ids never equal a built-in or managed id; the pair comparison is
        // case-sensitive.
        val knownDownloads = (bundledModels + remaining).map { "${it.repoId}/${it.fileName}" }.toSet()
        val galleryCandidates = discovered
            .filter { model -> model.id !in knownIds && "${model.repoId}/${model.fileName}" !in knownDownloads }
            .sortedBy { it.sizeBytes }
        return bundledModels + remaining + galleryCandidates
    }

    companion object {
        const val MANAGED_CATALOG_URL = "https://local.catalog.example/models/catalog-v1.json"
        private const val GALLERY_ALLOWLIST_DIRECTORY =
            "https://api.github.com/repos/google-ai-edge/gallery/contents/model_allowlists"
        private const val USER_AGENT = "EvnoVia-Android/1.1"
        /**
         * DeviceProfiler recommends one of these first two ids based on total RAM.
         */
        const val QWEN3_FAST_ID = "qwen3-0.6b-mobile"
        const val QWEN3_GENERAL_ID = "qwen3-1.7b-general-mobile"
        const val DICTA_FAST_ID = "dictalm-3.0-1.7b-int4-mobile"
        const val DICTA_QUALITY_ID = "dictalm-3.0-1.7b-int8-mobile"
        const val QWEN25_CODER_ID = "qwen2.5-coder-1.5b-mobile"
        val LEGACY_HEBREW_WEAK_MODEL_IDS = setOf(
            "smollm2-360m",
            "falcon-h1-0.5b",
            "qwen3.5-0.8b-mobile",
            "qwen3-1.7b-mobile"
        )
        /**
         * matchEntire requires the whole name to fit, so a name like 1_0_7.json.bak is ignored;
         * the captured digits are the version.
         */
        private val ALLOWLIST_NAME = Regex("""1_0_(\d+)\.json""")

        /**
         * Builds a new list on each call; its order is the leading order of every merged catalog.
         */
        fun builtInModels() = listOf(
            DownloadableModel(
                id = QWEN3_FAST_ID, name = "Qwen 3 0.6B",
                description = "שיחה מהירה, שאלות פשוטות וקוד קצר",
                repoId = "litert-community/Qwen3-0.6B",
                fileName = "Qwen3-0.6B_dynamic_wi4b32_afp32.litertlm",
                revision = "8414150f2e9dcc82449bcc9c5abc404b399a4d06",
                sha256 = "e3e290109da4388d65a17510a0c66af91c8039f52d2c465868dbc43c09a776cf",
                sizeBytes = 344_437_808, minRamGb = 2, maxContextTokens = 1024, tier = ModelTier.LIGHT,
                capabilities = setOf(ModelCapability.CHAT, ModelCapability.CODE),
                passedHebrewQa = true
            ),
            DownloadableModel(
                id = QWEN3_GENERAL_ID, name = "Qwen 3 1.7B",
                description = "מומלץ לשיחה בעברית, תכנות והסברים",
                repoId = "litert-community/Qwen3-1.7B",
                fileName = "Qwen3-1.7B_dynamic_wi4b32_afp32.litertlm",
                revision = "d9b8a9126e5ac18591306eacd4311ba43b92421e",
                sha256 = "2eeffef7b51bc3e1225ea69fe7aa5f417397934b56a5b6c20cc068d6fd2c918b",
                sizeBytes = 977_184_032, minRamGb = 5, maxContextTokens = 4096, tier = ModelTier.BALANCED,
                capabilities = setOf(ModelCapability.CHAT, ModelCapability.CODE),
                passedHebrewQa = true,
                replacesModelIds = setOf(DICTA_FAST_ID, DICTA_QUALITY_ID, "qwen2.5-1.5b-instruct", "qwen2.5-1.5b-mobile")
            ),
            DownloadableModel(
                id = QWEN25_CODER_ID,
                name = "Qwen Coder 1.5B",
                description = "כתיבת קוד, תיקון שגיאות והסבר בעברית",
                repoId = "litert-community/Qwen2.5-Coder-1.5B-Instruct",
                fileName = "Qwen2.5-Coder-1.5B-Instruct_int4.litertlm",
                revision = "75fd18ff6f707289a49d6ece45948d24ec0ca89d",
                sha256 = "273ecc7771ba2dd5fe1bb6d4d4726ad0353102f04ad094082ccf59bca9f21213",
                sizeBytes = 1_117_385_648,
                minRamGb = 5,
                maxContextTokens = 4096,
                tier = ModelTier.BALANCED,
                capabilities = setOf(ModelCapability.CODE),
                passedHebrewQa = true
            ),
            DownloadableModel(
                id = DICTA_FAST_ID, name = "DictaLM 3.0 1.7B",
                description = "מתמחה בשיחה ובכתיבה בעברית",
                repoId = "sample-user/dictalm-3.0-1.7b-thinking-android",
                fileName = "dictalm-3.0-1.7b-thinking-int4.litertlm",
                revision = "af1a8a70c0ccfc6877fae99bf9c9fea9df462c61",
                sha256 = "2967eee9a53127d82175628e9a1fc7089e9c9a5aa2636ad3616bbaef9cfeb3fc",
                sizeBytes = 892_583_936, minRamGb = 5, maxContextTokens = 1024, tier = ModelTier.BALANCED,
                capabilities = setOf(ModelCapability.CHAT), passedHebrewQa = true
            ),
            DownloadableModel(
                id = DICTA_QUALITY_ID, name = "DictaLM 3.0 1.7B INT8",
                description = "עברית איכותית למכשירים חזקים",
                repoId = "sample-user/dictalm-3.0-1.7b-thinking-android",
                fileName = "dictalm-3.0-1.7b-thinking-dynamic_int8.litertlm",
                revision = "af1a8a70c0ccfc6877fae99bf9c9fea9df462c61",
                sha256 = "13186753b6c9e2d89c6737404fd3e93d1926939c962450991f3636af5b8e0193",
                sizeBytes = 1_743_011_840, minRamGb = 8, maxContextTokens = 1024, tier = ModelTier.QUALITY,
                capabilities = setOf(ModelCapability.CHAT), passedHebrewQa = true
            )
        )
    }
}

fun parseManagedCatalog(json: String): List<DownloadableModel> {
    // Validation is strict and all-or-nothing: a missing required key, a failed require or an
    // unknown enum name throws and rejects the whole catalog, unlike parseAllowlist, which skips
    // bad entries.
    val root = JSONObject(json)
    require(root.getInt("schemaVersion") == 1) { "Unsupported managed catalog schema" }
    // A missing catalogVersion reads as 0 and is rejected.
    require(root.optInt("catalogVersion", 0) > 0) { "Invalid managed catalog version" }
    val models = root.getJSONArray("models")
    val parsed = buildList {
        for (index in 0 until models.length()) {
            val item = models.getJSONObject(index)
            val id = item.getString("id")
            // Name and description are trimmed before their length checks, so surrounding spaces
            // don't count toward the limits.
            val name = item.getString("name").trim()
            val description = item.optString("description").trim()
            val repoId = item.getString("repoId")
            val fileName = item.getString("fileName")
            // Revision and checksum are lowercased first, so uppercase hex passes the
            // lowercase-only patterns.
            val revision = item.getString("revision").lowercase()
            val sha256 = item.getString("sha256").lowercase()
            val sizeBytes = item.getLong("sizeBytes")
            val minRamGb = item.getInt("minRamGb")
            val maxContextTokens = item.getInt("maxContextTokens")
            require(id.matches(ManagedIdPattern)) { "Invalid managed model id" }
            require(name.isNotBlank() && name.length <= 80) { "Invalid managed model name" }
            require(description.length <= 160) { "Managed model description is too long" }
            require(repoId.matches(ManagedRepoPattern)) { "Invalid managed model repository" }
            require(fileName.matches(ManagedFilePattern)) { "Invalid managed model file" }
            require(revision.matches(ManagedRevisionPattern)) { "Invalid managed model revision" }
            require(sha256.matches(ManagedSha256Pattern)) { "Invalid managed model checksum" }
            require(sizeBytes >= 10_000_000) { "Invalid managed model size" }
            require(minRamGb in 2..32) { "Invalid managed model RAM requirement" }
            require(maxContextTokens in 1024..8192) { "Invalid managed context limit" }
            val replacesArray = item.optJSONArray("replacesModelIds") ?: JSONArray()
            // Models without a capability list default to plain chat
            val capabilitiesArray = item.optJSONArray("capabilities") ?: JSONArray().put("CHAT")
            // Capability names go through valueOf, which needs the exact enum constant name; an
            // explicit empty array fails the next check instead of defaulting to CHAT.
            val capabilities = (0 until capabilitiesArray.length())
                .map { capabilitiesArray.getString(it) }
                .map(ModelCapability::valueOf)
                .toSet()
            require(capabilities.isNotEmpty()) { "Managed model has no capabilities" }
            val tier = ModelTier.valueOf(item.getString("tier"))
            val replacesModelIds = (0 until replacesArray.length()).map { replacesArray.getString(it) }
            // Replaced ids must follow the same id pattern; this require has no custom message.
            replacesModelIds.forEach { replacedId ->
                require(replacedId.matches(ManagedIdPattern))
            }
            // Arguments are positional, so reordering DownloadableModel's parameters would
            // silently change which fields the two true values and the replaced-id set fill.
            add(
                DownloadableModel(
                    id,
                    name,
                    description,
                    repoId,
                    fileName,
                    revision,
                    sha256,
                    sizeBytes,
                    minRamGb,
                    maxContextTokens,
                    tier,
                    capabilities,
                    true,
                    replacesModelIds.toSet(),
                    true,
                )
            )
        }
    }
    // Duplicates are found by comparing the distinct id count with the entry count: three entries
    // with two sharing an id give 2 versus 3, and the catalog is rejected.
    require(parsed.map(DownloadableModel::id).distinct().size == parsed.size) { "Managed catalog contains duplicate ids" }
    return parsed
}

fun parseCreativePacks(json: String): List<CreativePack> {
    // Shares the schema check with parseManagedCatalog but not the catalogVersion check, and a
    // missing creativePacks array means no packs rather than an error.
    val root = JSONObject(json)
    require(root.getInt("schemaVersion") == 1) { "Unsupported managed catalog schema" }
    val packs = root.optJSONArray("creativePacks") ?: return emptyList()
    return buildList {
        for (index in 0 until packs.length()) {
            val item = packs.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name").trim()
            val description = item.getString("description").trim()
            val runtime = item.getString("runtime")
            val sizeBytes = item.getLong("sizeBytes")
            val minRamGb = item.getInt("minRamGb")
            require(id.matches(ManagedIdPattern)) { "Invalid creative pack id" }
            require(name.isNotBlank() && name.length <= 80) { "Invalid creative pack name" }
            // Unlike model entries, a pack description is required and must be non-blank.
            require(description.isNotBlank() && description.length <= 200) { "Invalid creative pack description" }
            require(runtime.matches(Regex("[A-Z0-9_]{3,40}"))) { "Invalid creative runtime" }
            // A size of 0 is accepted here, while managed models need at least 10,000,000 bytes.
            require(sizeBytes in 0..5_000_000_000) { "Invalid creative pack size" }
            require(minRamGb in 2..32) { "Invalid creative pack RAM requirement" }
            // kind and status go through valueOf, so an unknown name throws and, via
            // availableCreativePacks, empties the whole pack list; a missing requiresArm64
            // defaults to true.
            val pack = CreativePack(
                id = id,
                name = name,
                description = description,
                kind = CreativePackKind.valueOf(item.getString("kind")),
                runtime = runtime,
                status = CreativePackStatus.valueOf(item.getString("status")),
                sizeBytes = sizeBytes,
                minRamGb = minRamGb,
                requiresArm64 = item.optBoolean("requiresArm64", true),
            )
            add(pack)
        }
    }
}

/**
 * Flags Qwen2.5 1.5B artifacts, matched on repository, file or display name.
 */
fun isKnownHebrewWeakArtifact(repoId: String, fileName: String, displayName: String): Boolean {
    // The fields are joined and lowercased, so the two substrings may come from different fields:
    // a repository holding the version and a file name holding 1.5b still match.
    val identity = "$repoId $fileName $displayName".lowercase()
    return identity.contains("qwen2.5") && identity.contains("1.5b")
}

/**
 * These patterns are used with matches, so each must fit the whole string; an id is 3 to 81
 * characters, starts with a lowercase letter or digit, and cannot contain a colon.
 */
private val ManagedIdPattern = Regex("[a-z0-9][a-z0-9._-]{2,80}")
/**
 * A repository must be exactly one owner/name pair with a single slash.
 */
private val ManagedRepoPattern = Regex("[A-Za-z0-9._-]+/[A-Za-z0-9._-]+")
private val ManagedFilePattern = Regex("[A-Za-z0-9._-]+\\.litertlm")
/**
 * A revision is a 40-character and a checksum a 64-character lowercase hex string.
 */
private val ManagedRevisionPattern = Regex("[0-9a-f]{40}")
private val ManagedSha256Pattern = Regex("[0-9a-f]{64}")

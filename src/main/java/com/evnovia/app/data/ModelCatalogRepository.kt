package com.evnovia.app.data

import com.evnovia.app.model.CreativePack
import com.evnovia.app.model.CreativePackKind
import com.evnovia.app.model.CreativePackStatus
import com.evnovia.app.model.DownloadableModel
import com.evnovia.app.model.ModelCapability
import com.evnovia.app.model.ModelTier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any missing or invalid field throws, from the JSON getters, require or valueOf. The whole
 * catalog is then rejected rather than partly parsed.
 */
fun parseManagedCatalog(json: String): List<DownloadableModel> {
    val root = JSONObject(json)
    require(root.getInt("schemaVersion") == 1) { "Unsupported managed catalog schema" }
    // A missing catalogVersion reads as 0 and is rejected.
    require(root.optInt("catalogVersion", 0) > 0) { "Invalid managed catalog version" }
    val models = root.getJSONArray("models")
    val parsed = buildList {
        for (index in 0 until models.length()) {
            val item = models.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name").trim()
            val description = item.optString("description").trim()
            val repoId = item.getString("repoId")
            val fileName = item.getString("fileName")
            // Revision and checksum are lowercased before matching, so upper-case hex is accepted.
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
            // The minimum is 10,000,000 bytes.
            require(sizeBytes >= 10_000_000) { "Invalid managed model size" }
            require(minRamGb in 2..32) { "Invalid managed model RAM requirement" }
            require(maxContextTokens in 1024..8192) { "Invalid managed context limit" }
            val replacesArray = item.optJSONArray("replacesModelIds") ?: JSONArray()
            // Models without a capability list default to plain chat
            val capabilitiesArray = item.optJSONArray("capabilities") ?: JSONArray().put("CHAT")
            // An unknown capability name throws from valueOf. An explicitly empty array fails the
            // check below.
            val capabilities = (0 until capabilitiesArray.length())
                .map { capabilitiesArray.getString(it) }
                .map(ModelCapability::valueOf)
                .toSet()
            require(capabilities.isNotEmpty()) { "Managed model has no capabilities" }
            val tier = ModelTier.valueOf(item.getString("tier"))
            val replacesModelIds = (0 until replacesArray.length()).map { replacesArray.getString(it) }
            replacesModelIds.forEach { replacedId ->
                require(replacedId.matches(ManagedIdPattern))
            }
            // Arguments are positional, so this order must match the DownloadableModel
            // constructor.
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
    // Duplicates are checked after every entry parses, so one repeated id rejects the whole
    // catalog.
    require(parsed.map(DownloadableModel::id).distinct().size == parsed.size) { "Managed catalog contains duplicate ids" }
    return parsed
}

fun parseCreativePacks(json: String): List<CreativePack> {
    val root = JSONObject(json)
    require(root.getInt("schemaVersion") == 1) { "Unsupported managed catalog schema" }
    // A missing creativePacks array yields an empty list, but schemaVersion 1 is still required.
    val packs = root.optJSONArray("creativePacks") ?: return emptyList()
    return buildList {
        for (index in 0 until packs.length()) {
            val item = packs.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name").trim()
            // Unlike a model description, a pack description is required and must not be blank.
            val description = item.getString("description").trim()
            val runtime = item.getString("runtime")
            val sizeBytes = item.getLong("sizeBytes")
            val minRamGb = item.getInt("minRamGb")
            require(id.matches(ManagedIdPattern)) { "Invalid creative pack id" }
            require(name.isNotBlank() && name.length <= 80) { "Invalid creative pack name" }
            require(description.isNotBlank() && description.length <= 200) { "Invalid creative pack description" }
            require(runtime.matches(Regex("[A-Z0-9_]{3,40}"))) { "Invalid creative runtime" }
            // Zero is allowed. The upper bound of 5,000,000,000 exceeds Int, so sizeBytes is read
            // as Long.
            require(sizeBytes in 0..5_000_000_000) { "Invalid creative pack size" }
            require(minRamGb in 2..32) { "Invalid creative pack RAM requirement" }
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
    // The fields are joined before matching, so "qwen2.5" in the repo and "1.5b" in the file name
    // still match. Both are plain substrings.
    val identity = "$repoId $fileName $displayName".lowercase()
    return identity.contains("qwen2.5") && identity.contains("1.5b")
}

/**
 * An id is 3 to 81 characters and starts with a lowercase letter or digit.
 */
private val ManagedIdPattern = Regex("[a-z0-9][a-z0-9._-]{2,80}")
private val ManagedRepoPattern = Regex("[A-Za-z0-9._-]+/[A-Za-z0-9._-]+")
/**
 * Slashes are not allowed, so the name cannot carry a path, and it must end in ".litertlm".
 */
private val ManagedFilePattern = Regex("[A-Za-z0-9._-]+\\.litertlm")
/**
 * A revision is exactly 40 lowercase hex characters.
 */
private val ManagedRevisionPattern = Regex("[0-9a-f]{40}")
private val ManagedSha256Pattern = Regex("[0-9a-f]{64}")

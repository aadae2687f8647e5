/*
 * Describes one model file hosted on Hugging Face: its repository, revision and file name,
 * expected SHA-256 and size, minimum RAM, context limit and tier. It also derives two web
 * addresses for the file from those three location fields.
 */
package com.evnovia.app.model

data class DownloadableModel(
    val id: String,
    val name: String,
    val description: String = "",
    val repoId: String,
    val fileName: String,
    val revision: String,
    val sha256: String,
    val sizeBytes: Long,
    val minRamGb: Int,
    val maxContextTokens: Int,
    val tier: ModelTier,
    val capabilities: Set<ModelCapability> = setOf(ModelCapability.CHAT),
    val isBuiltIn: Boolean = false,
    val replacesModelIds: Set<String> = emptySet(),
    val isServerManaged: Boolean = false,
    val passedHebrewQa: Boolean = false,
) {
    /**
     * repoId, revision and fileName go into the address as they are, with no escaping, so a repoId
     * such as org/m keeps its slash as a path separator.
     */
    val downloadUrl: String
        get() = "https://huggingface.co/$repoId/resolve/$revision/$fileName?download=true"

    val pointerUrl: String
        get() = "https://huggingface.co/$repoId/raw/$revision/$fileName"
}

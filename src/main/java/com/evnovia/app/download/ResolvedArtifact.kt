package com.evnovia.app.download

/**
 * The checksum and size a model file must have, as given or as read from its LFS pointer.
 */
data class ResolvedArtifact(
    val sha256: String,
    val sizeBytes: Long,
)

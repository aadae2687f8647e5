/*
 * Holds the source URLs and the expected hash and size of one model download.
 */
package com.evnovia.app.download

data class ModelArtifact(
    val downloadUrl: String,
    val pointerUrl: String,
    val expectedSha256: String,
    val expectedSize: Long,
)

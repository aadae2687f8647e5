/*
 * Downloads a model into a partial file, resuming with an HTTP Range request when bytes already
 * exist, then checks the final length and SHA-256 and renames the partial file to the ready file.
 * The expected hash and size come from the artifact when both look complete; otherwise they are
 * parsed from pointer text fetched from pointerUrl. The digest covers both the bytes re-read from
 * disk and the streamed bytes, so it always describes the whole file. Progress goes to a suspend
 * callback, and both read loops stop on coroutine cancellation through ensureActive.
 */
package com.evnovia.app.download

import android.os.StatFs
import com.evnovia.app.data.ModelNetwork
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

class ModelDownloader {
    suspend fun download(
        artifact: ModelArtifact,
        partFile: File,
        readyFile: File,
        onProgress: suspend (downloaded: Long, total: Long, finished: Boolean) -> Unit
    ): ResolvedArtifact = withContext(Dispatchers.IO) {
        partFile.parentFile?.mkdirs()
        val resolved = resolveArtifact(artifact)
        val availableBytes = StatFs(partFile.parentFile?.absolutePath ?: partFile.absolutePath)
            .availableBytes
        // Only the missing bytes must fit, plus the margin; for example, a 1000 MiB model with 400
        // MiB already saved needs 600 + 96 MiB free, and an oversized partial file counts as zero
        // remaining.
        val remainingBytes = (resolved.sizeBytes - partFile.length()).coerceAtLeast(0L)
        if (availableBytes < remainingBytes + STORAGE_SAFETY_MARGIN_BYTES) {
            throw IOException("Not enough free storage for the model")
        }

        // A partial file longer than the expected size cannot be a prefix of it, so it is
        // discarded and the download starts from zero.
        if (partFile.length() > resolved.sizeBytes) {
            partFile.delete()
        }
        var existingBytes = if (partFile.exists()) partFile.length() else 0L
        var digest = MessageDigest.getInstance("SHA-256")
        // Re-hash the partial file so a resumed download still yields the full-file checksum.
        if (existingBytes > 0L) {
            FileInputStream(partFile).buffered(BUFFER_SIZE).use { existing ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = existing.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    coroutineContext.ensureActive()
                }
            }
        }

        // Already complete: no request is made, but the length and checksum checks below still run
        // on the re-hashed bytes.
        if (existingBytes >= resolved.sizeBytes) {
            onProgress(existingBytes, resolved.sizeBytes, true)
        } else {
            val request = Request.Builder()
                .url(artifact.downloadUrl)
                .header("User-Agent", USER_AGENT)
                .apply {
                    if (existingBytes > 0L) header("Range", "bytes=$existingBytes-")
                }
                .build()
            ModelNetwork.client.newCall(request).execute().use { response ->
                if (response.code == 416 && existingBytes == resolved.sizeBytes) return@use
                if (!response.isSuccessful) {
                    throw IOException("Model download HTTP ${response.code}")
                }
                // Only append when the server honoured the range request; otherwise start over.
                val append = existingBytes > 0L && response.code == 206
                if (!append) {
                    existingBytes = 0L
                    digest = MessageDigest.getInstance("SHA-256")
                }
                val body = response.body ?: throw IOException("Empty model response")
                FileOutputStream(partFile, append).buffered(BUFFER_SIZE).use { output ->
                    body.byteStream().buffered(BUFFER_SIZE).use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var downloaded = existingBytes
                        var reportedAt = existingBytes
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            coroutineContext.ensureActive()
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            // Reports are counted from the resume point; resuming at 10 MiB gives
                            // the first report once at least 14 MiB are on disk, and a final
                            // report with finished set to true always follows the loop.
                            if (downloaded - reportedAt >= PROGRESS_INTERVAL_BYTES) {
                                reportedAt = downloaded
                                onProgress(downloaded, resolved.sizeBytes, false)
                            }
                        }
                        output.flush()
                        onProgress(downloaded, resolved.sizeBytes, true)
                    }
                }
            }
        }

        // Catches a stream that ended early or a server that sent a different size.
        if (partFile.length() != resolved.sizeBytes) {
            throw IOException("Incomplete model: ${partFile.length()} of ${resolved.sizeBytes}")
        }
        // Masking with 0xff turns a signed byte such as -1 into "ff" rather than a sign-extended
        // value.
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (!actualSha256.equals(resolved.sha256, ignoreCase = true)) {
            // A mismatching file is removed so the next attempt does not resume from corrupt
            // bytes.
            partFile.delete()
            throw IOException("Model checksum mismatch")
        }
        // Clears any older ready file first so it cannot block the rename.
        readyFile.delete()
        if (!partFile.renameTo(readyFile)) {
            throw IOException("Could not finalize model download")
        }
        ResolvedArtifact(actualSha256, resolved.sizeBytes)
    }

    suspend fun resolveArtifact(artifact: ModelArtifact): ResolvedArtifact =
        withContext(Dispatchers.IO) {
            // Sixty-four characters is the hex length of a SHA-256 digest; only the length is
            // checked here, and case does not matter because the final comparison ignores case.
            if (artifact.expectedSha256.length == 64 && artifact.expectedSize > 0L) {
                return@withContext ResolvedArtifact(
                    artifact.expectedSha256,
                    artifact.expectedSize
                )
            }

            val request = Request.Builder()
                .url(artifact.pointerUrl)
                .header("User-Agent", USER_AGENT)
                .build()
            val pointer = ModelNetwork.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("Model metadata HTTP ${response.code}")
                }
                response.body?.string() ?: throw IOException("Missing model metadata")
            }
            parseLfsPointer(pointer)
        }

    companion object {
        private const val USER_AGENT = "EvnoVia-Android/1.0"
        private const val BUFFER_SIZE = 1024 * 1024
        private const val STORAGE_SAFETY_MARGIN_BYTES = 96L * 1024L * 1024L
        private const val PROGRESS_INTERVAL_BYTES = 4L * 1024L * 1024L
        /**
         * Multiline mode anchors each pattern to a single line, matching lines like "oid sha256:"
         * followed by 64 hex digits and "size" followed by a decimal count.
         */
        private val SHA_LINE = Regex("(?m)^oid sha256:([0-9a-fA-F]{64})\\s*$")
        private val SIZE_LINE = Regex("(?m)^size (\\d+)\\s*$")

        @Throws(IOException::class)
        fun parseLfsPointer(pointer: String): ResolvedArtifact {
            val sha256 = SHA_LINE.find(pointer)?.groupValues?.get(1)
                ?: throw IOException("Invalid model checksum metadata")
            // A size too large for a Long makes toLongOrNull return null, which is reported as
            // invalid metadata like a missing line.
            val size = SIZE_LINE.find(pointer)?.groupValues?.get(1)?.toLongOrNull()
                ?: throw IOException("Invalid model size metadata")
            // The hash is lowercased so it matches the lowercase hex produced by download.
            return ResolvedArtifact(sha256.lowercase(Locale.ROOT), size)
        }
    }
}

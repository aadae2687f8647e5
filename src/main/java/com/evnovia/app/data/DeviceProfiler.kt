/*
 * Reads total RAM, SoC identifiers, the primary ABI and the processor count on each profile()
 * call. It turns them into a DeviceProfile with a display name, a thread count and a model id
 * picked by a RAM threshold.
 */
package com.evnovia.app.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.evnovia.app.model.DeviceProfile

class DeviceProfiler(private val context: Context) {
    fun profile(): DeviceProfile {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val memory = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memory)

        // totalMem is in bytes, so dividing by 2^30 gives GiB; 7,700,000,000 bytes becomes about
        // 7.17.
        val ramGb = memory.totalMem.toDouble() / (1024 * 1024 * 1024)
        val socManufacturer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else ""
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
        val hardwareFingerprint = listOf(
            socManufacturer,
            socModel,
            Build.HARDWARE,
            Build.BOARD
        ).joinToString(" ").lowercase()
        val hasQualcomm = "qualcomm" in hardwareFingerprint ||
            "qcom" in hardwareFingerprint || hardwareFingerprint.contains(Regex("""\bsm[678]\d{3}\b"""))
        val supportsArm64 = isNativeArm64(Build.SUPPORTED_ABIS)
        val cpuCores = Runtime.getRuntime().availableProcessors()
        // One core is left free and the result is clamped to 2..6: 1 core gives 2, 4 give 3, 8
        // give 6.
        val cpuThreads = (cpuCores - 1).coerceIn(2, 6)
        val recommended = if (ramGb >= 5.0) {
            ModelCatalogRepository.QWEN3_GENERAL_ID
        } else {
            ModelCatalogRepository.QWEN3_FAST_ID
        }

        return DeviceProfile(
            marketingName = when {
                hasQualcomm && socModel.isNotBlank() -> "Snapdragon / $socModel"
                socModel.isNotBlank() -> socModel
                else -> Build.MODEL
            },
            totalRamGb = ramGb,
            supportsArm64 = supportsArm64,
            hasQualcomm = hasQualcomm,
            cpuThreads = cpuThreads,
            recommendedModelId = recommended
        )
    }
}

/**
 * Only the first ABI counts: a list starting with armeabi-v7a gives false even if arm64-v8a
 * appears later, and an empty array gives false.
 */
fun isNativeArm64(supportedAbis: Array<String>): Boolean = supportedAbis.firstOrNull() == "arm64-v8a"

/*
 * Records device traits; totalRamGb is a fractional Double, unlike CreativePack's whole-number
 * minRamGb.
 */
package com.evnovia.app.model

data class DeviceProfile(
    val marketingName: String,
    val totalRamGb: Double,
    val supportsArm64: Boolean,
    val hasQualcomm: Boolean,
    val cpuThreads: Int,
    val recommendedModelId: String,
)

package com.evnovia.app.model

// ───── Profilo hardware ─────

data class DeviceProfile(
    val label: String,
    val totalRamGb: Double,
    val isArm64: Boolean,
    val isQualcomm: Boolean,
    val cpuThreads: Int,
    val recommendedModelId: String,
)

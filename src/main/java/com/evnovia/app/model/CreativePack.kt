/*
 * Describes an IMAGE or CLIP pack with its AVAILABLE or PILOT status, its size in bytes, a minimum
 * RAM in whole gigabytes and whether it needs ARM64.
 */
package com.evnovia.app.model

data class CreativePack(
    val id: String,
    val name: String,
    val description: String,
    val kind: CreativePackKind,
    val runtime: String,
    val status: CreativePackStatus,
    val sizeBytes: Long,
    val minRamGb: Int,
    val requiresArm64: Boolean,
)

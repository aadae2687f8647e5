/*
 * Tags what a model can do; DownloadableModel defaults to CHAT only.
 */
package com.evnovia.app.model

enum class ModelCapability {
    CHAT,
    CODE,
}

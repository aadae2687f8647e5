/*
 * Collects the preferences file name and the key strings stored in it. Pending, active and update
 * keys form three parallel groups with model id, repo, revision, file, SHA-256 and max-token
 * entries. Only the pending and update groups add name and size. Standalone keys cover a download
 * work id, a model name, a size and an auto-update flag.
 */
package com.evnovia.app.data

object ModelPreferences {
    const val FILE_NAME = "evnovia_preferences"
    const val KEY_PENDING_MODEL_ID = "pending_model_id"
    const val KEY_PENDING_REPO = "pending_model_repo"
    const val KEY_PENDING_REVISION = "pending_model_revision"
    const val KEY_PENDING_FILE = "pending_model_file"
    const val KEY_PENDING_NAME = "pending_model_name"
    const val KEY_PENDING_SIZE = "pending_model_size"
    const val KEY_PENDING_SHA256 = "pending_model_sha256"
    const val KEY_PENDING_MAX_TOKENS = "pending_model_max_tokens"
    const val KEY_ACTIVE_MODEL_ID = "active_model_id"
    const val KEY_ACTIVE_REPO = "active_model_repo"
    const val KEY_ACTIVE_REVISION = "active_model_revision"
    const val KEY_ACTIVE_FILE = "active_model_file"
    const val KEY_ACTIVE_SHA256 = "active_model_sha256"
    const val KEY_ACTIVE_MAX_TOKENS = "active_model_max_tokens"
    const val KEY_UPDATE_MODEL_ID = "update_model_id"
    const val KEY_UPDATE_REPO = "update_model_repo"
    /**
     * The stored strings for this key and for the update size and SHA-256 keys drop the model_
     * part that the sibling keys use, so renaming them would miss existing entries.
     */
    const val KEY_UPDATE_REVISION = "update_revision"
    const val KEY_UPDATE_FILE = "update_model_file"
    const val KEY_UPDATE_NAME = "update_model_name"
    const val KEY_UPDATE_SIZE = "update_size"
    const val KEY_UPDATE_SHA256 = "update_sha256"
    const val KEY_UPDATE_MAX_TOKENS = "update_model_max_tokens"
    const val KEY_DOWNLOAD_WORK_ID = "download_work_id"
    const val KEY_MODEL_NAME = "model_name"
    const val KEY_MODEL_SIZE = "model_size"
    const val KEY_AUTO_UPDATES = "auto_model_updates"
}

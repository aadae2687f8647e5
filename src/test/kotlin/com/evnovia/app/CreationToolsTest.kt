/*
 * Checks the creation tools screen and the parser for creative packs. The screen test writes a
 * catalog with two packs into the app's files directory before launch and opens the screen from
 * the menu. It then checks names, status, size, device fit and the plan gate. The parser test
 * shows that one bad pack rejects the whole catalog and that a catalog without packs is empty.
 */
package com.evnovia.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.evnovia.app.data.parseCreativePacks
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreationToolsTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    /**
     * The defaults make a valid pack that needs arm64 and 6 GB and weighs 1,500,000,000 bytes;
     * each test changes one field at a time.
     */
    private fun pack(id: String, kind: String, status: String, arm64: Boolean = true, runtime: String = "LOCAL_RUNTIME", size: Long = 1_500_000_000, ram: Int = 6) =
        JSONObject().put("id", id).put("name", "חבילה $id").put("description", "תיאור $id").put("kind", kind)
            .put("runtime", runtime).put("status", status).put("sizeBytes", size).put("minRamGb", ram).put("requiresArm64", arm64)

    /**
     * Wraps the packs in a version-1 catalog under the creativePacks key.
     */
    private fun catalog(vararg packs: JSONObject) = JSONObject().put("schemaVersion", 1).put("creativePacks", JSONArray(packs.toList())).toString()

    @Test
    fun packsShowThisDeviceAndThePlanGate() {
        // Written before launch, so the screen starts with exactly these two packs.
        File(app.context.filesDir, "catalog/managed-models.json").apply { parentFile?.mkdirs() }
            .writeText(catalog(pack("image-pack", "IMAGE", "AVAILABLE"), pack("clip-pack", "CLIP", "PILOT", arm64 = false, ram = 2)))
        app.launch().open(R.string.creation_tools)
        compose.onNodeWithText(app.string(R.string.local_image_pack)).assertExists()
        compose.onNodeWithText(app.string(R.string.clip_from_image)).assertExists()
        compose.onNodeWithText("חבילה clip-pack · " + app.string(R.string.pilot)).assertExists()
        // 1,500,000,000 bytes / 1024³ = 1.397, shown as 1.4 GB.
        compose.onNodeWithText("תיאור image-pack · 1.4 GB").assertExists()
        // This device profile has no arm64 and less RAM than the image pack asks.
        val ram = app.state.deviceProfile!!.totalRamGb
        compose.onAllNodesWithText(app.string(R.string.image_pack_device_not_compatible))
            .assertCountEquals(if (ram >= 2) 1 else 2)
        // On the free plan both packs carry the upgrade label.
        compose.onAllNodesWithText(app.string(R.string.model_requires_upgrade)).assertCountEquals(2)
    }

    @Test
    fun badPacksRejectTheCatalogAndNoPacksIsEmpty() {
        // Two valid packs parse to two entries.
        assertEquals(2, parseCreativePacks(catalog(pack("a-pack", "IMAGE", "AVAILABLE"), pack("b-pack", "CLIP", "PILOT"))).size)
        // Each bad pack changes one field: an unknown runtime, a 6,000,000,000-byte size, 1 GB of
        // RAM or the VIDEO kind. Parsing a catalog that holds any of them throws.
        listOf(
            pack("a-pack", "IMAGE", "AVAILABLE", runtime = "bad runtime"),
            pack("a-pack", "IMAGE", "AVAILABLE", size = 6_000_000_000),
            pack("a-pack", "IMAGE", "AVAILABLE", ram = 1),
            pack("a-pack", "VIDEO", "AVAILABLE"),
        ).forEach { bad -> assertTrue(runCatching { parseCreativePacks(catalog(bad)) }.isFailure) }
        // A catalog without creativePacks yields an empty list, not an error.
        assertEquals(0, parseCreativePacks("""{"schemaVersion":1}""").size)
    }
}

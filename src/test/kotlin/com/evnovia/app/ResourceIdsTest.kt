/*
 * Walks every field of each nested R class by reflection and checks that its id resolves, in the
 * packaged resources, to the same type and name under the app's package.
 */
package com.evnovia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checked-in R.java must agree with the ids aapt gave the packaged resources (pinned by public.xml). */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun checkedInRMatchesPackagedResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // Resource entry names may contain dots, which R field names write as underscores.
                val name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_')
                assertEquals("${type.simpleName}/${field.name}", name)
                assertEquals("com.evnovia.app", res.getResourcePackageName(id))
            }
        }
    }
}

/*
 * Checks that Intent.uris() lists the data URI first and then the clip-data URIs in order. Repeats
 * and text-only items are skipped, and an intent with neither gives an empty list.
 */
package b

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import b.IntentUris.Companion.uris
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentUrisTest {

    @Test
    fun theDataUriComesFirstThenClipItemsWithoutRepeats() {
        val (a, b, c) = listOf("a", "b", "c").map { Uri.parse("content://media/$it") }
        val intent = Intent().setData(a)
        intent.clipData = ClipData.newRawUri("", b).apply {
            addItem(ClipData.Item(a))
            addItem(ClipData.Item(c))
            addItem(ClipData.Item("text only"))
        }
        // The data gives a and the first clip item gives b. The clip item repeating a is dropped,
        // c is kept, and the text-only item is skipped.
        assertEquals(listOf(a, b, c), intent.uris())

        assertEquals(listOf(b), Intent().apply { clipData = ClipData.newRawUri("", b) }.uris())
        assertEquals(emptyList<Uri>(), Intent().uris())
    }
}

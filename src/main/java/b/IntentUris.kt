/*
 * Gathers the Uris an Intent carries into one list without duplicates, putting the data Uri first
 * and then each clip item's Uri in clip order.
 */
package b

import android.content.Intent
import android.net.Uri

abstract class IntentUris : UriBase() {

    companion object {

        fun Intent.uris(): List<Uri> {
            // The insertion-ordered set keeps a Uri found in both data and a clip item only once.
            val all = mutableSetOf<Uri>()

            data?.let {
                all.add(it)
            }

            val clipData = this.clipData
            // With no clip data and no data Uri, the result is an empty list.
            if (clipData == null && all.isEmpty()) return emptyList()

            clipData?.let { clips ->
                for (i in 0 until clips.itemCount) {
                    val item = clips.getItemAt(i)
                    item.uri?.let { all.add(it) }
                }
            }

            return all.toList()
        }
    }

}

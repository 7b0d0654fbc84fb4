/*
 * Identifies the data owner as the calling context's application package name.
 */
package amie.events

import android.content.Context

object DataOwnerResolver {

    fun getDataOwner(context: Context): String {
        return context.packageName
    }
}

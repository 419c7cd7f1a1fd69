/*
 * Two one-line lookups of a string resource by id, one from a Resources object and one from a
 * Context.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes

fun stringFromResources(resources: Resources, @StringRes id: Int): String = resources.getString(id)

fun stringFromContext(context: Context, @StringRes id: Int): String = context.getString(id)

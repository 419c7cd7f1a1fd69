/*
 * Defines a top-level composable lambda that emits no UI when invoked.
 */
package unnamed

import androidx.compose.runtime.Composable

val dropdownMenuContent = @Composable {
    }

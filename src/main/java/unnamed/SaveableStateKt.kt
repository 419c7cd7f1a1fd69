/*
 * Remembers one SaveableStateHolderImpl across recreation via its saver, and points it at the
 * current local registry on every recomposition.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberSaveableStateHolder(): SaveableStateHolder {
    val holder = rememberSaveable(saver = SaveableStateHolderImpl.saver()) { SaveableStateHolderImpl() }
    holder.updateRegistry(SaveableStateLocals.localRegistry.current)
    return holder
}

/*
 * Navigator registered as "dialog". Its navigate hands each entry to b().i, and its popBackStack
 * forwards to b().h, then passes to o every entry that follows popUpTo in the list from b().c().
 * Its destination b is a FloatingWindow holding DialogProperties, which default to
 * DialogProperties(), and a three-argument content function. a() fills that content with the
 * default.
 */
package androidx.navigation.compose

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import unnamed.DefaultDialogContent
import unnamed.DialogProperties
import unnamed.FloatingWindow
import unnamed.StateFlow

/**
 * Navigator registered under the name "dialog".
 */
@Navigator.Name("dialog")
public class c : Navigator<c.b>() {

    override fun navigate(
        entries: List<NavBackStackEntry>,
        navOptions: NavOptions?,
        navigatorExtras: Extras?,
    ) {
        entries.forEach { entry ->
            b().i(entry)
        }
    }

    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        b().h(popUpTo, savedState)
        // The list is read after h returns. With [A, B, C] and popUpTo B, indexOf gives 1, so only
        // C goes to o. If popUpTo is absent, indexOf gives -1 and every entry goes to o.
        val previousStack = b().c().value
        val indexOfPopUpTo = previousStack.indexOf(popUpTo)
        // Pop every entry that comes after popUpTo
        previousStack.forEachIndexed { index, backStackEntry ->
            if (index > indexOfPopUpTo) {
                o(backStackEntry)
            }
        }
    }

    override fun a(): b =
        b(this, m = DefaultDialogContent.content)

    public fun m(entry: NavBackStackEntry) {
        // Runs the same path as a pop, with savedState false.
        popBackStack(entry, false)
    }

    public fun n(): StateFlow<List<NavBackStackEntry>> = b().b()

    public fun o(entry: NavBackStackEntry) {
        b().e(entry)
    }

    /**
     * Destination of [c], shown as a floating window.
     */
    public class b(
        navigator: c,
        @JvmField
        public val l: DialogProperties = DialogProperties(),
        @JvmField
        public val m: Function3<*, *, *, *>
    ) : NavDestination(navigator), FloatingWindow {

        public fun C(): Function3<*, *, *, *> = m

        public fun D(): DialogProperties = l
    }

    public companion object a
}

/*
 * Navigator registered as "composable" that forwards each navigate and pop to the object returned
 * by b() and records in c whether the last call was a pop (true) or a forward navigate (false).
 * Its nested destination b keeps a four-argument content function fixed at construction, plus four
 * optional one-argument functions set later through H, I, J and L. a() builds a destination with
 * the default content, while m() and n() expose b()'s entry flow and the flag.
 */
package androidx.navigation.compose

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import unnamed.DefaultComposableContent
import unnamed.StateFlow
import unnamed.mutableStateOf

/**
 * Navigator registered under the name "composable".
 */
@Navigator.Name("composable")
public class b : Navigator<androidx.navigation.compose.b.b>() {
    // Set to true by a pop and back to false when navigating forward.
    @JvmField
    public val c = mutableStateOf(false)

    /**
     * navOptions and navigatorExtras are ignored. Entries go to b().j in list order, and c is
     * cleared once afterwards, even for an empty list.
     */
    override fun navigate(
        entries: List<NavBackStackEntry>,
        navOptions: NavOptions?,
        navigatorExtras: Extras?,
    ) {
        entries.forEach { entry ->
            b().j(entry)
        }
        c.value = false
    }

    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        // savedState is only passed on to h, and c becomes true after h returns.
        b().h(popUpTo, savedState)
        c.value = true
    }

    override fun a(): b =
        b(this, DefaultComposableContent.content)

    public fun m(): StateFlow<List<NavBackStackEntry>> = b().b()

    public fun n() = c

    /**
     * Unlike navigate and popBackStack, o leaves c unchanged.
     */
    public fun o(entry: NavBackStackEntry) {
        b().e(entry)
    }

    /**
     * Destination of this navigator, holding its content and four optional callbacks.
     */
    public class b(
        navigator: androidx.navigation.compose.b,
        @JvmField
        public val l: Function4<*, *, *, *, *>
    ) : NavDestination(navigator) {

        @JvmField
        public var m: Function1<*, *>? = null

        @JvmField
        public var n: Function1<*, *>? = null

        @JvmField
        public var o: Function1<*, *>? = null

        @JvmField
        public var p: Function1<*, *>? = null

        public fun C(): Function4<*, *, *, *, *> = l

        public fun D(): Function1<*, *>? = m

        public fun E(): Function1<*, *>? = n

        public fun F(): Function1<*, *>? = o

        public fun G(): Function1<*, *>? = p

        public fun H(m: Function1<*, *>?) {
            this.m = m
        }

        public fun I(n: Function1<*, *>?) {
            this.n = n
        }

        public fun J(o: Function1<*, *>?) {
            this.o = o
        }

        public fun L(p: Function1<*, *>?) {
            this.p = p
        }
    }

    public companion object a
}

package unnamed

import androidx.compose.runtime.Composer

/**
 * Applies values to a node through [composer]: [init] runs only while inserting,
 * [set] only while inserting or when the value differs from the remembered one.
 */
@JvmInline
value class NodeUpdater<T>(val composer: Composer) {

    fun init(block: T.() -> Unit) {
        if (composer.inserting) {
            composer.apply<Unit, T>(Unit) { block() }
        }
    }

    fun <V> set(value: V, block: T.(V) -> Unit) {
        // Comparing with the remembered value skips applyToNode when the value has not changed
        // since the last composition.
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            composer.apply(value, block)
        }
    }
}

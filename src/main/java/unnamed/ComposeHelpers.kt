package unnamed

/**
 * Applies values to a node through [composer]: [init] runs only while inserting,
 * [set] only while inserting or when the value differs from the remembered one.
 */
@JvmInline
value class NodeUpdater<T>(val composer: Composer) {

    fun init(block: T.() -> Unit) {
        if (composer.isInserting) {
            composer.applyToNode<Unit, T>(Unit) { block() }
        }
    }

    fun <V> set(value: V, block: T.(V) -> Unit) {
        // Comparing with the remembered value skips applyToNode when the value has not changed
        // since the last composition.
        if (composer.isInserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            composer.applyToNode(value, block)
        }
    }
}

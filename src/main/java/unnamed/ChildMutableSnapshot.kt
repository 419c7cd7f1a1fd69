package unnamed

/**
 * A [Snapshot] that forwards its id, invalid set, pending changes and other state handling to a
 * parent snapshot, or to the current global snapshot when there is no parent, while merging the
 * given read observer with the parent's.
 *
 * Applying or committing nested snapshots to this snapshot is not supported.
 */
internal class ChildMutableSnapshot(
    private val parent: Snapshot?,
    previousReadObserver: ((Any) -> Unit)?,
    private val readOnly: Boolean,
    private val isDisposeChained: Boolean,
) : Snapshot(
    id = 0,
    invalid = SnapshotIdSet.EMPTY
) {
    /**
     * Stays null because only this class can set it and it never does, so writes are not observed
     * through this snapshot.
     */
    override var writeObserver: ((Any) -> Unit)? = null
        private set

    /**
     * Evaluated once at construction, so a later change to the global snapshot's read observer is
     * not picked up.
     */
    override val readObserver: ((Any) -> Unit)? =
        mergedReadObserver(
            previousReadObserver,
            parent?.readObserver ?: currentGlobalSnapshot.get().readObserver,
        )

    // Reference to this instance typed as its base snapshot.
    private val ownSnapshot: Snapshot = this

    /**
     * Returns the parent snapshot, or the current global snapshot when there is no parent.
     */
    private fun resolveParent(): Snapshot = parent ?: currentGlobalSnapshot.get()

    /**
     * Resolved on every access, so with no parent this follows whichever global snapshot is
     * current at the time.
     */
    override val id: Int
        get() = resolveParent().id

    override val invalid: SnapshotIdSet
        get() = resolveParent().invalid

    override val hasPendingChanges: Boolean
        get() = resolveParent().hasPendingChanges

    override fun recordPrevious(state: StateRecord) {
        resolveParent().recordPrevious(state)
    }

    override fun takeNestedSnapshot(readObserver: ((Any) -> Unit)?): Snapshot =
        // The nested snapshot observes reads with both the given and this snapshot's read observer.
        mergedReadObserver(readObserver, this.readObserver).let { mergedObserver ->
            if (!readOnly) {
                // For a mutable child, a fresh nested snapshot of the parent is taken with no
                // observer, and the merged observer goes to the wrapper instead.
                val parentState = resolveParent().takeNestedSnapshot(null)
                takeNestedMutableSnapshot(parentState, mergedObserver, true)
            } else resolveParent().takeNestedSnapshot(mergedObserver)
        }

    override fun makeCurrent() {
        resolveParent().makeCurrent()
    }

    override fun dispose() {
        // The parent is disposed as well only when disposal is chained.
        markDisposed(true)
        // With no parent, nothing beyond this snapshot is disposed, even when chaining is on.
        if (isDisposeChained)
            parent?.dispose()
    }

    override fun applyTo(snapshot: Snapshot): Nothing {
        throwSnapshotNotSupported()
    }

    override fun commitTo(snapshot: Snapshot): Nothing {
        throwSnapshotNotSupported()
    }
}

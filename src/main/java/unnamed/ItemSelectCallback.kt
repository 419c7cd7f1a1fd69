/*
 * On selection, writes the selected item's value into the given state through setInputFocused.
 */
package unnamed

class ItemSelectCallback(
    private val focusState: dd3
) : (SelectableItem) -> Unit {
    fun onSelected(item: SelectableItem) {
        setInputFocused(focusState, item.value())
    }

    override fun invoke(value: SelectableItem) {
        onSelected(value)
    }
}

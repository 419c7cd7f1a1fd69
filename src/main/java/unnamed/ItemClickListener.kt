package unnamed

/**
 * Clicks on a row of a language list: the row itself, and its confirm button.
 */
interface ItemClickListener {
    fun onItemClick(itemData: String)

    fun onItemClickEnsure(itemData: String)
}

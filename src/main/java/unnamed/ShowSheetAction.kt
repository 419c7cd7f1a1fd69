package unnamed

class ShowSheetAction(
    private val inputState: dd3
) : Function0<Unit> {
    override fun invoke() = showSheet()

    fun showSheet() = setMenuExpanded(inputState, true)
}

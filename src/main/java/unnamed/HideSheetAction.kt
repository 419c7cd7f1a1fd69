package unnamed

class HideSheetAction(
    private val inputState: dd3
) : Function0<Unit> {
    override fun invoke() = hideSheet()

    fun hideSheet() = setMenuExpanded(inputState, false)
}

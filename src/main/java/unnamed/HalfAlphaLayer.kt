package unnamed

object HalfAlphaLayer : ((androidx.compose.ui.graphics.c) -> kotlin.Unit) {
    fun applyHalfAlpha(scope: androidx.compose.ui.graphics.c) {
        // Passes 0.5f to the layer scope on every call; the object holds no state.
        scope.g(0.5f)
    }

    override fun invoke(p1: androidx.compose.ui.graphics.c) {
        applyHalfAlpha(p1)
    }
}

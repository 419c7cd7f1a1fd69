package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * A see-through frame for dialog-like activities: the whole screen, or only the width with the
 * content at the bottom.
 */
@Composable
fun TransparentScaffold(isFillScreen: Boolean = true, content: @Composable () -> Unit) {
    Box(
        modifier = (if (isFillScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
            .background(Color.Transparent),
        contentAlignment = Alignment.BottomCenter
    ) {
        content()
    }
}

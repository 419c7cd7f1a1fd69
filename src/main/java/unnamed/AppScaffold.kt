package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Keeps a screen that draws behind the system bars clear of them.
 */
@Composable
fun AppScaffold(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        content()
    }
}

/*
 * Wraps a Compose screen in the default Material theme and a Surface that fills the screen with
 * the white colour resource, so the content draws on that background.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.lorrovia.dictionary.translate.R

/**
 * The app's theme and full-screen background under a Compose screen.
 */
@Composable
fun AppSurface(content: @Composable () -> Unit) {
    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = colorResource(R.color.white)) {
            content()
        }
    }
}

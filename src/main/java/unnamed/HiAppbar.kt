/*
 * Draws a Material top app bar with a white background and the given title. A back arrow calls
 * onBackClick, and the bar shows whatever action buttons the caller adds in its RowScope.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.lorrovia.dictionary.translate.R

/**
 * The app's top bar: back arrow, title and the screen's actions.
 */
@Composable
fun HiAppbar(
    onBackClick: () -> Unit,
    title: String,
    actions: @Composable RowScope.() -> Unit = {}
) {
    TopAppBar(
        title = { Text(text = title) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The icon has no content description, so accessibility services get no label for
                // it.
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
        },
        actions = actions,
        backgroundColor = colorResource(R.color.white)
    )
}

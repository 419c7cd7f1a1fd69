/*
 * Lays out the screen-capture explanation dialog as a full-width padded column: a title, a message
 * under it, then a row of two text buttons. It keeps no state of its own. The cancel and confirm
 * buttons only invoke the onDismiss and onConfirm callbacks the caller passes in, so closing the
 * dialog or asking for the system consent is left to the caller.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorrovia.dictionary.translate.R

/**
 * Explains why the screen is captured; confirm goes on to the system's capture consent.
 */
@Composable
fun PermissionDialogContent(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Text(text = stringResource(R.string.gt_projection_title), style = MaterialTheme.typography.h6)
        Text(
            text = stringResource(R.string.gt_projection_message),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.body2
        )
        // Arrangement.End pushes both buttons to the right edge, with cancel first and confirm
        // last.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.gt_projection_cancel)) }
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.gt_projection_ok)) }
        }
    }
}

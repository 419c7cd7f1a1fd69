package unnamed

import android.view.accessibility.AccessibilityNodeInfo

object NodeInfoUtils {
    /** The node's text, else its content description, else "". */
    fun getText(node: AccessibilityNodeInfo): String =
        (node.text ?: node.contentDescription)?.toString() ?: ""
}

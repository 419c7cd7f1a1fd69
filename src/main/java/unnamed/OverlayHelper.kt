package unnamed

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.lorrovia.dictionary.translate.R
import com.lorrovia.overlay.view.overlay.GeneralOverlayView
import com.lorrovia.overlay.view.overlay.OverlayTranslateBase
import com.lorrovia.overlay.view.overlay.SimpleOverlayView
import com.lorrovia.overlay.view.overlay.SpeechOverlayView
import com.lorrovia.overlay.view.overlay.TextTranslateOverlay

/**
 * The small card shown over other apps while a screen is translated: "translating" while the
 * screenshot is read, an error when nothing came back, and a short highlight from the bubble.
 * Calls come from the main thread.
 */
class OverlayHelper(private val application: Application) {

    // The bubble found a place to translate: the card flashes briefly.
    fun startHighlight() {
        show(application, application.getString(R.string.overlay_card_highlight), HIGHLIGHT_MS)
    }

    // The nodes on screen, sent by the accessibility service when the bubble is picked up.
    private var nodes: List<AccessibilityNodeInfo> = emptyList()

    // One card of each kind (0 simple, 1 general, 2 speech, 3 edit box), made when first shown.
    private val cards = HashMap<Int, OverlayTranslateBase>()

    fun setNodes(nodes: Collection<AccessibilityNodeInfo>) {
        this.nodes = nodes.toList()
    }

    /**
     * The bubble was dropped at (x, y) on screen: the text node there gets the card of the style
     * the LIVE tab chose; an edit box gets its translation written into it.
     */
    fun showCardAt(x: Int, y: Int): OverlayTranslateBase? {
        val rect = Rect()
        // The last match is the innermost node, as the service collects parents first.
        val node = nodes.lastOrNull {
            it.getBoundsInScreen(rect)
            rect.contains(x, y) && !TextUtils.isEmpty(NodeInfoUtils.getText(it))
        } ?: return null
        node.getBoundsInScreen(rect)
        val kind = if (node.isEditable) 3 else loadStyleIndex(application)
        val card = cards.getOrPut(kind) {
            when (kind) {
                1 -> GeneralOverlayView(application)
                2 -> SpeechOverlayView(application)
                3 -> TextTranslateOverlay(application, null)
                else -> SimpleOverlayView(application)
            }
        }
        if (card is TextTranslateOverlay) {
            card.handleNodeInfo(node)
        } else {
            card.addContentView(rect.left, rect.top)
            card.updateContentView(
                NodeInfoUtils.getText(node), node.packageName?.toString() ?: "", rect,
                OverlayTranslateBase.TYPE_ACCESSIBILITY
            )
        }
        return card
    }

    companion object {
        private const val ERROR_MS = 2000L
        private const val HIGHLIGHT_MS = 800L

        private var app: Application? = null
        private var card: TextView? = null
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun init(application: Application) {
            app = application
        }

        fun showProgress(context: Context) {
            show(context, context.getString(R.string.overlay_card_translating), 0)
        }

        fun showError(context: Context) {
            show(context, context.getString(R.string.overlay_card_error), ERROR_MS)
        }

        fun dismiss(context: Context) {
            handler.removeCallbacksAndMessages(null)
            val view = card ?: return
            card = null
            val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun hide(context: Context) {
            dismiss(context)
        }

        /**
         * Replaces any card on screen; a duration above 0 removes it after that many ms.
         */
        private fun show(context: Context, text: String, durationMs: Long) {
            dismiss(context)
            val appContext = app ?: context.applicationContext
            val view = TextView(appContext).apply {
                this.text = text
                setTextColor(Color.WHITE)
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding * 2, padding, padding * 2, padding)
                background = GradientDrawable().apply {
                    setColor(0xCC000000.toInt())
                    cornerRadius = 2f * padding
                }
            }
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                y = (96 * appContext.resources.displayMetrics.density).toInt()
            }
            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                windowManager.addView(view, params)
                card = view
            } catch (e: Exception) {
                // No overlay permission: the card is not shown.
                e.printStackTrace()
                return
            }
            if (durationMs > 0) {
                handler.postDelayed({ dismiss(appContext) }, durationMs)
            }
        }
    }
}

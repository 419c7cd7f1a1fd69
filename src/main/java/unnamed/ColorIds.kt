/*
 * Colour resource ids, both platform and app ones, for the camera screens; resolve them with
 * ColorUtils before drawing.
 */
package unnamed

import com.lorrovia.dictionary.translate.R

/**
 * Color resources used by the camera screens.
 */
object ColorIds {
    val black = android.R.color.black
    val white = android.R.color.white
    val capture_foreground = R.color.capture_foreground
    val pickerview_bg_topbar = R.color.pickerview_bg_topbar
    val pickerview_bg_topbar_v4 = R.color.pickerview_bg_topbar_v4
}

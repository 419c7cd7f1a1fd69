/*
 * Each tab pairs a selected and an unselected icon. hasBadge defaults to false, and no tab here
 * sets it.
 */
package unnamed

import androidx.annotation.DrawableRes
import com.lorrovia.dictionary.translate.R

/**
 * The main pager's tabs, in page order.
 */
enum class TabType(
    @DrawableRes val selectedIcon: Int,
    @DrawableRes val unselectedIcon: Int,
    val hasBadge: Boolean = false,
) {
    /**
     * Declaration order is page order, so CHAT, at ordinal 0, is the first page.
     */
    CHAT(R.drawable.ic_tab_chat_selected, R.drawable.ic_tab_chat_unselected),
    LIVE(R.drawable.ic_tab_live_selected, R.drawable.ic_tab_live_unselected),
    ME(R.drawable.ic_tab_me_selected, R.drawable.ic_tab_me_unselected),
}

/*
 * Saves a true translate flag, skipped when dashboardViewModel is null.
 */
package com.lorrovia.translate.ui.float_

class EnableDashboardCoroutine(private val activity: OverlayTranslateFlutterActivity) {
    suspend fun run() {
        activity.dashboardViewModel?.saveTranslateFlag(true)
    }
}

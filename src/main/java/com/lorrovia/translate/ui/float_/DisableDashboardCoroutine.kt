/*
 * Saves a false translate flag, skipped when dashboardViewModel is null.
 */
package com.lorrovia.translate.ui.float_

class DisableDashboardCoroutine(private val activity: OverlayTranslateFlutterActivity) {
    suspend fun run() {
        activity.dashboardViewModel?.saveTranslateFlag(false)
    }
}

// Stands in for Play Asset Delivery's AssetPackManagerFactory (not served): with no Play Store here no
// pack is ever installed, and a fetch fails.
package com.google.android.play.core.assetpacks

import android.content.Context

object AssetPackManagerFactory {
    @JvmStatic
    fun getInstance(context: Context): AssetPackManager = object : AssetPackManager {
        override val packLocations: Map<String, AssetPackLocation> = emptyMap()
    }
}

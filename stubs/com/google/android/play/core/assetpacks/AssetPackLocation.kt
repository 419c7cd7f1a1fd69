// Stands in for Play Asset Delivery's AssetPackLocation (not served).
package com.google.android.play.core.assetpacks

class AssetPackLocation(private val assetsPath: String?) {
    fun assetsPath(): String? = assetsPath
}

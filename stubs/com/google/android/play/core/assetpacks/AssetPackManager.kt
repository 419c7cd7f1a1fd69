// Stands in for Play Asset Delivery's AssetPackManager (com.google.android.play:asset-delivery, not served).
package com.google.android.play.core.assetpacks

interface AssetPackManager {
    val packLocations: Map<String, AssetPackLocation>
}

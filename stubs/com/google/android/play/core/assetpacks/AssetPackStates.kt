// Stands in for Play Asset Delivery's AssetPackStates (not served).
package com.google.android.play.core.assetpacks

class AssetPackStates(private val packStates: Map<String, AssetPackState>) {
    fun packStates(): Map<String, AssetPackState> = packStates
}

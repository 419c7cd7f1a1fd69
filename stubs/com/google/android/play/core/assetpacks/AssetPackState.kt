// Stands in for Play Asset Delivery's AssetPackState (not served).
package com.google.android.play.core.assetpacks

class AssetPackState(private val name: String, private val status: Int) {
    fun name(): String = name

    fun status(): Int = status
}

// Stands in for asset-delivery-ktx's AssetPackManager extensions (not served): packs are not
// installed here, a fetch fails and the progress flow reports that failure once.
package com.google.android.play.core.ktx

import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStates
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

private fun states(packs: List<String>, status: Int) =
    AssetPackStates(packs.associateWith { AssetPackState(it, status) })

suspend fun AssetPackManager.requestPackStates(packs: List<String>): AssetPackStates =
    states(packs, AssetPackStatus.NOT_INSTALLED)

suspend fun AssetPackManager.requestFetch(packs: List<String>): AssetPackStates =
    states(packs, AssetPackStatus.FAILED)

fun AssetPackManager.requestProgressFlow(packs: List<String>): Flow<AssetPackState> =
    packs.map { AssetPackState(it, AssetPackStatus.FAILED) }.asFlow()

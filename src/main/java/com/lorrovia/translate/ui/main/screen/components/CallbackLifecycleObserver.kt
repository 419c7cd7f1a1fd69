package com.lorrovia.translate.ui.main.screen.components

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Forwards every lifecycle event to the callback currently held in the state.
private class CallbackLifecycleObserver : LifecycleEventObserver {

    /**
     * Must be assigned before the observer is registered. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callbackState: State<(LifecycleOwner, Lifecycle.Event) -> Unit>

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Reads the state on every event, so the latest callback runs without re-registering.
        callbackState.value.invoke(owner, event)
    }
}

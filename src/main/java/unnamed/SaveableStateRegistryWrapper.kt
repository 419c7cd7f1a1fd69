/*
 * Passes every registry call through to the wrapped registry and adds dispose, which only runs the
 * owner's onDispose callback.
 */
package unnamed

import androidx.compose.runtime.saveable.SaveableStateRegistry

class SaveableStateRegistryWrapper(private val saveableStateRegistry:SaveableStateRegistry, private val onDispose:()->Unit):SaveableStateRegistry{
    override fun canBeSaved(value: Any): Boolean {
        return saveableStateRegistry.canBeSaved(value)
    }

    override fun performSave(): Map<String, List<Any?>> {
        return saveableStateRegistry.performSave()
    }

    override fun consumeRestored(key: String): Any? {
        return saveableStateRegistry.consumeRestored(key)
    }

    override fun registerProvider(key: String, valueProvider: () -> Any?): SaveableStateRegistry.Entry {
        return saveableStateRegistry.registerProvider(key, valueProvider)
    }

    fun dispose(){
        onDispose.invoke()
    }
}

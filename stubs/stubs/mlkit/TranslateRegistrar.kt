// Stand-in for the component registrar of com.google.mlkit:translate (not served here): gives ML Kit's
// RemoteModelManager the translate model manager. List it in the manifest under
// com.google.mlkit.common.internal.MlKitComponentDiscoveryService.
package stubs.mlkit

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

class TranslateRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.intoSetBuilder(RemoteModelManager.RemoteModelManagerRegistration::class.java)
            .factory {
                RemoteModelManager.RemoteModelManagerRegistration(TranslateRemoteModel::class.java) { TranslateModelManager }
            }
            .build()
    )
}

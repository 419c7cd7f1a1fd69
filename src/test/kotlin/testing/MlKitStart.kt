package testing

import android.content.Context
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar
import stubs.mlkit.TextLanguageIdRegistrar
import stubs.mlkit.TranslateRegistrar

/**
 * What the manifest's MlKitInitProvider does, with the stand-in registrars. ML Kit keeps its context
 * in a static field that outlives each test's application: it is started anew here.
 */
fun restartMlKit(app: Context) {
    MlKitContext::class.java.declaredFields
        .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
        .forEach { it.isAccessible = true; it.set(null, null) }
    MlKitContext.initializeIfNeeded(
        app,
        listOf(CommonComponentRegistrar(), LanguageIdRegistrar(), TextLanguageIdRegistrar(), TranslateRegistrar())
    )
}

package testing

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric's runner that, as Android does, creates the manifest's content providers (Firebase,
 * ML Kit, androidx.startup's initializers) in initOrder before the application's onCreate, after
 * clearing the statics that an earlier test's application left.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The environment lives in the sandbox's class loader: its setter is called by name.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        sandbox.robolectricClassLoader.loadClass("testing.AppStartKt").getMethod("resetStatics").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

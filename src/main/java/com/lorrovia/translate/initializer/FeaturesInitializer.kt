/*
 * App Startup initializer that makes sure the offline translation feature module is installed
 * through Play Feature Delivery, then loads its translate_jni native library. create builds the
 * SplitInstallManager and, on an IO coroutine, compares requiredFeatures with the installed
 * modules. If any are missing, requestInstall asks for them and loads the library once the install
 * task succeeds; otherwise it posts status 5 and loads the library at once. Install status codes
 * flow into statusLiveData.
 */
package com.lorrovia.translate.initializer

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.startup.Initializer
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.DispatcherProvider
import unnamed.FeatureFlag
import unnamed.logIf

class FeaturesInitializer : Initializer<FeaturesInitializer> {
  /**
   * Set in create; isFeatureInstalled checks isInitialized first because reading an unset lateinit
   * throws.
   */
  lateinit var splitInstallManager: SplitInstallManager

  val requiredFeatures = arrayListOf(
    FeatureFlag.OFFLINE_TRANSLATE.moduleName()
  )

  /**
   * Written with postValue because create posts from a background coroutine, not the main thread.
   */
  private val statusLiveData by lazy {
    MutableLiveData<Int>()
  }

  private val coroutineScope by lazy {
    MainScope()
  }

  override fun dependencies(): List<Class<out Initializer<*>>> {
    return arrayListOf<Class<out Initializer<*>>>()
  }

  override fun create(context: Context): FeaturesInitializer {
    splitInstallManager = createSplitInstallManager(context)
    // Module checks and the install request run here, so create returns before they finish.
    coroutineScope.launch(DispatcherProvider.io()) {
      val fetchUninstalledDynamic = filterNotInstalled(
        splitInstallManager, requiredFeatures
      )
      val installedModules = splitInstallManager.installedModules

      context.logIf(
        true,
        "FeaturesInitializer",
        "need download features list=${fetchUninstalledDynamic}  installedModules=${installedModules}"
      )
      if (fetchUninstalledDynamic.isNotEmpty()) {
        context.logIf(
          true,
          "FeaturesInitializer",
          "开始下载动态功能模块"
        )
        requestInstall(
          splitInstallManager,
          context, fetchUninstalledDynamic
        )
      } else {
        // every required module is already installed
        statusLiveData.postValue(5)
        loadNativeLibrary(context)
      }
    }

    return this
  }

  fun requestInstall(
    manager: SplitInstallManager, context: Context,
    modules: List<String>
  ) {
    // creates a request by adding modules to our request builder
    val requestBuilder = SplitInstallRequest.newBuilder()
    for (module in modules) {
      requestBuilder.addModule(module)
    }

    val request = requestBuilder.build()

    // Load and install the requested feature module.
    val installRequest = manager.startInstall(request).apply {
      // Each session state update is logged, and its status code is forwarded unchanged to
      // statusLiveData.
      manager.registerListener {
        val status = it.status()
        context.logIf(
          true,
          "FeaturesInitializer",
          "动态功能模块安装状态#status=${it.status()}"
        )
        statusLiveData.postValue(status)
      }
      // The library is loaded only when the install task reports success; a failure is just
      // logged.
      addOnCompleteListener {
        context.logIf(
          true,
          "FeaturesInitializer",
          "动态功能模块 install complete ${it.isSuccessful}"
        )
        if (it.isSuccessful) {
          loadNativeLibrary(context)
        }
      }
    }
  }

  fun createSplitInstallManager(context: Context): SplitInstallManager {
    return SplitInstallManagerFactory.create(context)
  }

  /**
   * Catching Throwable also covers linking errors, so a missing library is printed instead of
   * stopping startup.
   */
  private fun loadNativeLibrary(context: Context) {
    try {
      // initialize translator
      SplitInstallHelper.loadLibrary(context, "translate_jni")
    } catch (t: Throwable) {
      t.printStackTrace()
    }
  }

  fun isFeatureInstalled(featureModule: FeatureFlag): Boolean {
    if (!::splitInstallManager.isInitialized) {
      return false
    }
    // Each branch checks whether that flag's moduleName appears in installedModules.
    return when (featureModule) {
      FeatureFlag.HAND_BOOK -> {
        splitInstallManager.installedModules.contains(FeatureFlag.HAND_BOOK.moduleName())
      }
      FeatureFlag.OFFLINE_TRANSLATE -> {
        splitInstallManager.installedModules.contains(FeatureFlag.OFFLINE_TRANSLATE.moduleName())
      }
    }
  }

  /**
   * Keeps the input order and returns every name absent from installedModules, e.g. required
   * [offline] with nothing installed gives [offline]; an empty input gives an empty list.
   */
  private fun filterNotInstalled(
    manager: SplitInstallManager,
    modules: List<String>,
  ): List<String> {
    val moduleMap = manager.installedModules
    val notInstalledModules = mutableListOf<String>()
    for (it in modules) {
      if (!moduleMap.contains(it)) {
        notInstalledModules.add(it)
      }
    }
    return notInstalledModules
  }
}

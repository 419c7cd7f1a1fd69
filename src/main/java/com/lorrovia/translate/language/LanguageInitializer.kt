/*
 * At app startup, registers a LanguageServiceImpl built from the startup context in
 * ServiceRegistry under LanguageService. It declares no dependencies on other initializers.
 */
package com.lorrovia.translate.language

import android.content.Context

import androidx.annotation.Keep
import androidx.startup.Initializer

import unnamed.LanguageService
import unnamed.LanguageServiceImpl
import unnamed.ServiceRegistry

@Keep
class LanguageInitializer : Initializer<LanguageInitializer> {

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return arrayListOf()
    }

    override fun create(context: Context): LanguageInitializer {
        ServiceRegistry.registerService(LanguageService::class.java, LanguageServiceImpl(context))
        return this
    }
}

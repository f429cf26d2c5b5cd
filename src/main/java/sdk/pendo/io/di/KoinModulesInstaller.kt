/*
 * Loads every AppModules declaration into a given Koin application in one call.
 */
package sdk.pendo.io.di

import org.koin.core.KoinApplication

internal object KoinModulesInstaller {

    fun install(koinApplication: KoinApplication) {
        // ContextHolder needs the Context from contextModule, so both modules must be loaded.
        koinApplication.modules(
            AppModules.contextModule,
            AppModules.contextServiceModule,
            AppModules.pendoServiceModule,
            AppModules.defaultServiceModule
        )
    }
}

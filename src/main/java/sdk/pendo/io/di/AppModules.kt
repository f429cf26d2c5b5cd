/*
 * Declares the Koin modules that bind the SDK's Context, its session and a ServiceConfig as
 * singletons, so that later get() calls, such as the one in ContextHolder, resolve to one shared
 * instance each.
 */
package sdk.pendo.io.di

import android.content.Context
import sdk.pendo.io.PendoInternal
import sdk.pendo.io.context.ContextHolder
import org.koin.core.module.Module as ModuleDeclaration
import org.koin.dsl.module
import sdk.pendo.io.ui.ServiceConfig

object AppModules {

    val contextModule: ModuleDeclaration = module {
        // Koin runs this lambda on first resolution, so PendoInternal.context must already be set
        // before anything requests a Context.
        single<Context> {
            PendoInternal.context
        }
    }

    val contextServiceModule: ModuleDeclaration = module {
        // ContextHolder gets the Context bound in contextModule through get().
        single { ContextHolder(get()) }
    }

    val pendoServiceModule: ModuleDeclaration = module {
        single { PendoInternal.session }
    }

    val defaultServiceModule = module {
        single { ServiceConfig.create() }
    }
}

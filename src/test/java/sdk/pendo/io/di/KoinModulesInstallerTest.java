/*
 * Sets the application as the SDK's context and installs the SDK's modules into a fresh Koin
 * application. It then resolves ContextHolder from it and checks that the holder exposes that very
 * context instance.
 */
package sdk.pendo.io.di;

import static org.junit.Assert.assertSame;

import android.content.Context;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.KoinApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.pendo.io.PendoInternal;
import sdk.pendo.io.context.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class KoinModulesInstallerTest {

    @Test
    public void installMakesContextHolderResolvableWithTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        // The context is set before install and resolution, so whichever of them reads it sees
        // this application.
        PendoInternal.INSTANCE.setContext(context);
        KoinApplication koinApplication = KoinApplication.Companion.init();

        KoinModulesInstaller.INSTANCE.install(koinApplication);

        // getKotlinClass turns the Java class into the KClass Koin resolves by, and the two nulls
        // mean no qualifier and no parameters.
        ContextHolder holder = koinApplication.getKoin().get(
            JvmClassMappingKt.getKotlinClass(ContextHolder.class), null, null);
        assertSame(context, holder.getContext());
    }
}

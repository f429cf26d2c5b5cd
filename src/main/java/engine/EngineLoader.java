/*
 * Lazily builds one shared holder for a FlutterJNI factory, a FlutterLoader and a worker thread
 * pool. The first getInstance call creates it through the builder, which fills each part that is
 * still missing with a default, in this order: the JNI factory, then a cached pool of named
 * threads, then a loader built from that factory's JNI and that pool. Later calls return the same
 * holder.
 */
package engine;

import io.flutter.embedding.engine.deferredcomponents.DeferredComponentManager;

import io.flutter.embedding.engine.loader.FlutterLoader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class EngineLoader {

    private static boolean initialized;
    private static EngineLoader instance;

    private ExecutorService executor;
    private FlutterJNI.Factory jniLoader;
    private FlutterLoader loader;

    private EngineLoader(FlutterLoader flutterLoader, DeferredComponentManager s, FlutterJNI.Factory jniLoader, ExecutorService executor) {
        this.loader = flutterLoader;
        this.jniLoader = jniLoader;
        this.executor = executor;
    }

    public static EngineLoader getInstance() {
        initialized = true;
        // The first call both assigns and returns the new instance; every later call returns that
        // stored instance unchanged.
        return instance == null ? instance = new EngineLoaderBuilder().build(): instance;
    }

    public DeferredComponentManager getSettings() {
        return null;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public FlutterLoader getLoader() {
        return loader;
    }

    public FlutterJNI.Factory getJniLoader() {
        return jniLoader;
    }

    public static final class EngineLoaderBuilder {
        
        private FlutterJNI.Factory jniLoader;
        private FlutterLoader loader;
        private ExecutorService executor;
        
        /**
         * The order matters: the default loader is built from jniLoader and executor, so both must
         * already be set when its line runs.
         */
        private void initDefaults() {
            if (jniLoader == null) jniLoader = new FlutterJNI.Factory();
            if (executor == null) executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
            if (loader == null) loader = new FlutterLoader(jniLoader.provideFlutterJNI(), executor);
        }
        
        public EngineLoader build() {
            initDefaults();
            return new EngineLoader(loader, null, jniLoader, executor);
        }
        
        /**
         * Each thread this factory creates gets the next counter value in its name, so names run
         * flutter-worker-0, flutter-worker-1, and so on. The count belongs to this factory
         * instance, not to the builder as a whole.
         */
        private class WorkerThreadFactory implements ThreadFactory {
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("flutter-worker-" + count++);
                return thread;
            }
        }
        
        
    }

}

/*
 * Stand-in for Flutter's io.flutter.embedding.engine.loader.FlutterLoader (Flutter's Android embedding,
 * which no Maven registry here serves). Only the constructor that engine.EngineLoader calls.
 */
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public class FlutterLoader {

    private final FlutterJNI flutterJNI;
    private final ExecutorService executorService;

    public FlutterLoader(FlutterJNI flutterJNI, ExecutorService executorService) {
        this.flutterJNI = flutterJNI;
        this.executorService = executorService;
    }
}

/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterJNI (Flutter's Android embedding, which no
 * Maven registry here serves). Only the members that engine.EngineLoader calls.
 */
package io.flutter.embedding.engine;

public class FlutterJNI {

    public static class Factory {
        public FlutterJNI provideFlutterJNI() {
            return new FlutterJNI();
        }
    }
}

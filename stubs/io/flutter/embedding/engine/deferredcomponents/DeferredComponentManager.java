/*
 * Stand-in for Flutter's io.flutter.embedding.engine.deferredcomponents.DeferredComponentManager
 * (Flutter's Android embedding, which no Maven registry here serves). engine.EngineLoader only passes
 * and returns it, so it has no members.
 */
package io.flutter.embedding.engine.deferredcomponents;

public interface DeferredComponentManager {
}

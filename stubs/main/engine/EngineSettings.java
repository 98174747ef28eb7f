// Stand-in for the Flutter engine's injector settings: readiness, the JNI bridge and the
// background executor.
package engine;

import java.util.concurrent.ExecutorService;

import io.flutter.embedding.engine.FlutterJNI;

public class EngineSettings {
    public boolean ready;
    public FlutterJNI jni;
    public ExecutorService executor;
}

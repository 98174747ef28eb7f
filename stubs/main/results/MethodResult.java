// Stand-in for the Flutter embedding's MethodChannel.Result (the engine is not served anywhere).
package results;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}

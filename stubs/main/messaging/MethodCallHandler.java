// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler.
package messaging;

import results.MethodResult;
import textspan.MethodCall;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws Exception;
}

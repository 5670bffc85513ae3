/*
 * Stand-in for the Flutter engine's messenger (a host, not served here): routes a call sent by
 * the Dart side to the handler set for that channel name. No codec: values pass as Java objects.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** Sends a call from the Dart side; the handler answers the returned result now or later. */
    public MethodChannel.Result send(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.Result result = new MethodChannel.Result();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            // Flutter answers an unhandled channel with an empty reply, which Dart treats as a
            // missing plugin.
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
        return result;
    }
}

/*
 * Stand-in for the Flutter engine's messenger (a host, not served here): routes a call sent by
 * the Dart side to the handler set for that channel name. No codec: values pass as Java objects.
 */
package channels;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    final Map<String, Channel.Handler> handlers = new HashMap<>();

    /** Sends a call from the Dart side; the handler answers the returned result now or later. */
    public CallResult send(String channel, String method, Map<String, Object> arguments) {
        CallResult result = new CallResult();
        Channel.Handler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onCall(new Call(method, arguments), result);
        }
        return result;
    }
}

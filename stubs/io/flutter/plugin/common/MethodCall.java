/* Stand-in for the Flutter engine's method call (a host, not served here). */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String name) {
        return arguments == null ? null : (T) arguments.get(name);
    }
}

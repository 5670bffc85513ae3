/* Stand-in for the Flutter engine's method call (a host, not served here). */
package channels;

import java.util.Map;

public final class Call {
    public final String method;
    private final Map<String, Object> arguments;

    public Call(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String name) {
        return arguments == null ? null : arguments.get(name);
    }
}

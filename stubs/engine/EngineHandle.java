/* Stand-in for the Flutter engine (a host, not served here): it holds the Dart executor. */
package engine;

import dart.CodeExecutor;

public final class EngineHandle {
    public final CodeExecutor executor = new CodeExecutor();
}

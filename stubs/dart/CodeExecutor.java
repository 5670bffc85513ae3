/* Stand-in for the Flutter engine's Dart executor (a host, not served here): it holds the messenger. */
package dart;

import channels.Messenger;

public final class CodeExecutor {
    public final Messenger messenger = new Messenger();
}

/* Stand-in for the Flutter engine's method channel (a host, not served here). */
package channels;

public final class Channel {
    public interface Handler {
        void onCall(Call call, CallResult result);
    }

    private final Messenger messenger;
    private final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.handlers.put(name, handler);
    }
}

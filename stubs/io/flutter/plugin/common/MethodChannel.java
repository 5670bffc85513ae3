/* Stand-in for the Flutter engine's method channel (a host, not served here). */
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call: it keeps the answer for the Dart side and, like the engine, refuses a second one. */
    public static final class Result {
        public boolean answered;
        public boolean unimplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        public void success(Object value) {
            answer();
            this.value = value;
        }

        /**
         * details is dropped here, whereas Flutter passes it on to Dart.
         */
        public void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
        }

        public void notImplemented() {
            answer();
            unimplemented = true;
        }

        private void answer() {
            if (answered) throw new IllegalStateException("Reply already submitted");
            answered = true;
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }
}

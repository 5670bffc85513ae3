/*
 * Stand-in for the Flutter engine's reply to one method call (a host, not served here): it keeps
 * the answer for the Dart side and, like the engine, refuses a second one.
 */
package channels;

public final class CallResult {
    public boolean answered;
    public boolean unimplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    public void success(Object value) {
        answer();
        this.value = value;
    }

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

package text;

public final class StringFunctions {
    private StringFunctions() {}

    /** True when the text is empty or only white space. */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }
}

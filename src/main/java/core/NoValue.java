package core;

/** The value of a function that has nothing to return. */
public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();

    private NoValue() {}
}

package util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class CoreFunctions {
    private CoreFunctions() {}

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }

    /** Closes; a failure while closing is added to cause, when there is one, as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}

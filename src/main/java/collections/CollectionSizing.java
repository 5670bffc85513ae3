package collections;

import java.util.Collection;

public final class CollectionSizing {
    private CollectionSizing() {}

    /** The size of a collection, else a default capacity for an iterable of unknown size. */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}

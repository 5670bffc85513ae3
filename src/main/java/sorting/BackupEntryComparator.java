/*
 * Compares backup entries newest first by their numeric modifiedTime, reading each entry as a map.
 * Entries that are not maps, and times that are absent or not numbers, count as missingTime.
 */
package sorting;

import java.util.Comparator;
import java.util.Map;

/** Orders backup entry maps newest "modifiedTime" first. */
public final class BackupEntryComparator implements Comparator<Object> {
    /** The time taken for an entry that has none. */
    private final long missingTime;

    public BackupEntryComparator(long missingTime) {
        this.missingTime = missingTime;
    }

    @Override
    public int compare(Object first, Object second) {
        // The arguments are swapped to reverse the order: with first at 2000 and second at 1000
        // this gives compare(1000, 2000), which is negative, so the 2000 entry sorts first.
        return Long.compare(modifiedTime(second), modifiedTime(first));
    }

    private long modifiedTime(Object entry) {
        Object time = entry instanceof Map ? ((Map<?, ?>) entry).get("modifiedTime") : null;
        return time instanceof Number ? ((Number) time).longValue() : missingTime;
    }
}

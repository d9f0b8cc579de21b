/*
 * Stand-in for the platform: the marker that asks a data-set query for distinct rows when entry
 * rows would repeat the main row.
 */
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}

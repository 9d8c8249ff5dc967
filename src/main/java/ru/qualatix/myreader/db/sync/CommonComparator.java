/*
 * Compares items by looking up each id's alias in info.sortMap and that alias's position in the
 * rootOrdering string, then falls back to item type, info.order and id.
 */
package ru.qualatix.myreader.db.sync;

import java.util.Comparator;

import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.HasId;
import ru.qualatix.myreader.model.SortInfo;

/**
 * Items whose alias occurs in rootOrdering sort by that position and come first. The rest follow:
 * Cat before Feed, then by info.order, with items that have no order last, by id.
 */
final class CommonComparator<T extends HasId> implements Comparator<T> {

    private final String rootOrdering;
    private final SortInfo info;

    public CommonComparator(SortInfo info, String rootOrdering) {
        this.info = info;
        this.rootOrdering = rootOrdering;
    }

    @Override
    public int compare(T ds1, T ds2) {
        String alias1 = info.sortMap.get(ds1.getId());
        String alias2 = info.sortMap.get(ds2.getId());

        int p1 = -1;
        int p2 = -1;

        // indexOf gives a character position in the string, so with rootOrdering "abc" an alias
        // "c" gets 2 and "a" gets 0, and "a" sorts first.
        if (rootOrdering != null && alias1 != null) p1 = rootOrdering.indexOf(alias1);
        if (rootOrdering != null && alias2 != null) p2 = rootOrdering.indexOf(alias2);

        if (p1 == -1 && p2 == -1) {
            // Only a Cat paired with a Feed is decided here; two Cats or two Feeds go on to the
            // info.order comparison.
            if (ds1 instanceof Cat && ds2 instanceof Feed) return -1;
            if (ds2 instanceof Cat && ds1 instanceof Feed) return 1;

            // When neither id has an order entry the ids themselves decide, so the result stays
            // consistent for items with no order.
            if (info.order.get(ds1.getId()) == null) return info.order.get(ds2.getId()) == null ? ds1.getId().compareTo(ds2.getId()) : 1;
            if (info.order.get(ds2.getId()) == null) return -1;

            return info.order.get(ds1.getId()).compareTo(info.order.get(ds2.getId()));

        } else {
            // Exactly one item has a position here: for example p1 = 1 and p2 = -1 returns -1,
            // putting ds1 first.
            if (p1 == -1) return 1;
            if (p2 == -1) return -1;
            if (p1 == p2) return 0;
            if (p1 < p2) return -1;
            return 1;
        }

    }
}

/*
 * Tests an Entry against a stored target by calling one of three static checks on MainActivity,
 * chosen by kind.
 */
package org.teldeto.app;

import java.util.function.Predicate;

// Predicate lambdas of MainActivity, selected by kind.
public final class DispatchPredicate
        implements Predicate<Object> {
    /**
     * With kinds 0 and 1 the target must be an Entry, and with any other kind it must be the
     * MainActivity. A mismatch throws ClassCastException inside test.
     */
    public final int kind;
    public final Object target;

    public DispatchPredicate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object arg) {
        switch (kind) {
            case 0:
                return MainActivity.isSameUrlAsLongClick(
                        (Entry) target, (Entry) arg);
            case 1:
                return MainActivity.isSameStation(
                        (Entry) target, (Entry) arg);
            default:
                return MainActivity.isCurrentEntry(
                        (MainActivity) target, (Entry) arg);
        }
    }
}

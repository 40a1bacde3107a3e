/*
 * Gives comparators over UniformPair that order by one part in its natural order, ascending by the
 * first or descending by the second; the other part plays no role, so pairs that tie on the chosen
 * part compare as 0.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.Comparator;

/**
 * Orderings of pairs.
 */
public final class UniformPairComparators {

    private UniformPairComparators() {
    }

    /**
     * Ascending by the first part.
     */
    public static <F extends Comparable<? super F>, S> Comparator<UniformPair<F, S>> byFirst() {
        return new Comparator<UniformPair<F, S>>() {
            @Override
            public int compare(UniformPair<F, S> a, UniformPair<F, S> b) {
                // The first parts must be non-null, since compareTo is called on them.
                return a.getFirst().compareTo(b.getFirst());
            }
        };
    }

    /**
     * Descending by the second part: the highest second comes first.
     */
    public static <F, S extends Comparable<? super S>> Comparator<UniformPair<F, S>> bySecondRev() {
        return new Comparator<UniformPair<F, S>>() {
            @Override
            public int compare(UniformPair<F, S> a, UniformPair<F, S> b) {
                // Swapping the operands reverses the order: seconds 5 and 9 give 9.compareTo(5) >
                // 0, so the pair with 9 sorts first.
                return b.getSecond().compareTo(a.getSecond());
            }
        };
    }
}

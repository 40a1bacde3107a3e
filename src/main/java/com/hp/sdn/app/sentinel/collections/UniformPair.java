/*
 * Holds two values with equals and hashCode built from both parts through Objects.equals and
 * Objects.hash, so a pair with null parts still compares and hashes; newInstance is the only way
 * to make one.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.Objects;

/**
 * An immutable pair; either part may be null. Used as a map key, so equality covers both parts.
 */
public final class UniformPair<A, B> {

    private final A first;
    private final B second;

    private UniformPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> UniformPair<A, B> newInstance(A first, B second) {
        return new UniformPair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof ignores type arguments, so pairs with equal parts are equal whatever types
        // they were declared with; null fails this test and gives false.
        if (!(obj instanceof UniformPair)) {
            return false;
        }
        UniformPair<?, ?> that = (UniformPair<?, ?>) obj;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

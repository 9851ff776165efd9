/*
 * Immutable pair of two objects with value equality. equals and hashCode call methods on both
 * elements, so a pair holding null throws NullPointerException there.
 */
package com.belletec.eventAnalyzer.upload;

public final class Pair {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Pair) {
            Pair pair = (Pair) other;
            return this.first.equals(pair.first) && this.second.equals(pair.second);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // XOR makes (a, b) and (b, a) hash alike, and a pair whose two elements have equal hash
        // codes hashes to 0.
        return this.first.hashCode() ^ this.second.hashCode();
    }
}

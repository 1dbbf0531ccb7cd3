package com.norvibex.lanvodex.Utils;

import androidx.annotation.NonNull;

public final class TrieObject<T> implements Comparable<TrieObject<T>> {
    public T value;
    public String key;

    public TrieObject(final String key, final T value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(@NonNull TrieObject<T> trieObject) {
        // Two objects are equal only when they hold the identical value instance. Any other pair
        // is ordered by the identity hash codes of their values, whatever the key.
        if (value == trieObject.value) {
            return 0;
        }
        return Integer.compare(System.identityHashCode(value), System.identityHashCode(trieObject.value));
    }
}

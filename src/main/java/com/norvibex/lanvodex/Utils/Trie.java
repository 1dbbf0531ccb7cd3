/*
 * Indexes objects by their keys so that a case-insensitive prefix query returns each object whose
 * key, or any space-separated word in it, starts with the query, with punctuation in keys dropped.
 * Each node maps an upper-cased character to a child and holds the set of objects indexed through
 * it, so search follows one child per query character and returns that node's set without walking
 * further down. Add and remove share one walk, executeOperation, and pass it an operation object.
 * The add operation creates missing children and adds the object to each node's set; the remove
 * operation follows only existing children and takes the object out of their sets.
 */
package com.norvibex.lanvodex.Utils;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Performs a prefix search using a trie.
 * Insertion order is not preserved.
 * An optional comparator can be specified in sorted mode to provide sorted search results
 */
public class Trie<T> {
    /**
     * Keys are upper-cased characters. Only letters, digits and space characters are ever
     * inserted.
     */
    private final Map<Character, Trie<T>> children = new ConcurrentHashMap<>();
    /**
     * The objects indexed through this node. Order and duplicate detection come from
     * TrieObject.compareTo or the supplied comparator, not from equals.
     */
    private final Set<TrieObject<T>> descendantWords;
    private final TrieOperation<T> addOperation;
    private final TrieOperation<T> removeOperation = new RemoveFromTrieOperation<>();
    private Comparator<TrieObject<T>> trieComparator;
    
    public Trie() {
        descendantWords = new ConcurrentSkipListSet<>();
        addOperation = new AddToTrieOperation<>();
    }

    public Trie(Comparator<TrieObject<T>> comparator) {
        descendantWords = new ConcurrentSkipListSet<>(comparator);
        trieComparator = comparator;
        // The add operation carries the comparator, so every child it creates sorts the same way.
        addOperation = new AddToTrieOperation<>(comparator);
    }

    private void executeOperation(final TrieOperation<T> operation, final TrieObject<T> trieObject) {
        // Does nothing for a null object, a null value or an empty key.
        if (trieObject != null && trieObject.value != null && !TextUtils.isEmpty(trieObject.key)) {
            String key = trieObject.key;
            int length = key.length();
            // Applies the operation to the root's own set. search never returns that set, because
            // an empty query returns an empty set.
            operation.execute(this, trieObject);
            int restartIndex = 0;

            // Walk the key from the start and again after each first blank, so words inside the key are indexed too
            while (restartIndex < length) {
                Trie<T> node = this;
                int firstBlankIndex = -1;
                int i = restartIndex;
                while (i < length) {
                    final char currentChar = Character.toUpperCase(key.charAt(i));
                    if (Character.isSpaceChar(currentChar) && firstBlankIndex == -1) {
                        firstBlankIndex = i;
                    }

                    // Other characters are skipped without moving the node, so 'a-b' is stored
                    // under A, then B.
                    if ((Character.isLetter(currentChar) || Character.isDigit(currentChar) || Character.isSpaceChar(currentChar))) {
                        node = operation.execute(node, trieObject, currentChar);
                        i++;
                        // Only remove returns null, when a child is missing, and that ends the
                        // pass. Add always returns the child.
                        if (node == null) {
                            break;
                        }
                    } else {
                        i++;
                    }
                }
                if (firstBlankIndex > 0) {
                    restartIndex = firstBlankIndex + 1;
                } else {
                    restartIndex = length;
                }
            }
        }
    }

    public void add(final TrieObject<T> trieObject) {
        executeOperation(addOperation, trieObject);
    }

    public void remove(final TrieObject<T> trieObject) {
        executeOperation(removeOperation, trieObject);
    }

    public Set<TrieObject<T>> search(final String arg) {
        if (TextUtils.isEmpty(arg)) {
            return Collections.emptySet();
        }
        Trie<T> node = this;
        int length = arg.length();

        // Query characters are followed exactly. A query holding a character that indexing skips,
        // such as '-', finds nothing.
        for (int i = 0; i < length; i++) {
            final Character character = Character.toUpperCase(arg.charAt(i));
            node = node.children.get(character);
            if (node == null) {
                return Collections.emptySet();
            }
        }
        // The returned view is live, so later adds and removes show through it.
        return Collections.unmodifiableSet(node.descendantWords);
    }

    /**
     * The three-argument form moves to the child for a character, applies the object there and
     * returns that child or null. The two-argument form applies the object to one node's set.
     */
    private interface TrieOperation<T> {
        Trie<T> execute(final Trie<T> node, final TrieObject<T> trieObject, final Character character);
        void execute(final Trie<T> node, final TrieObject<T> trieObject);
    }

    private static abstract class AbstractTrieOperation<T> implements TrieOperation<T> {
        protected Trie<T> executeOnChildWithKey(final Trie<T> node, final TrieObject<T> trieObject, final Character key) {
            Trie<T> nextNode = node.children.get(key);

            if (nextNode != null) {
                execute(nextNode, trieObject);
            }
            return nextNode;
        }
    }

    private static class AddToTrieOperation<T> extends AbstractTrieOperation<T> {
        Comparator<TrieObject<T>> trieComparator;

        AddToTrieOperation() { }

        AddToTrieOperation(Comparator<TrieObject<T>> comparator) { trieComparator = comparator; }

        public void execute(final Trie<T> node, final TrieObject<T> trieObject) {
            node.descendantWords.add(trieObject);
        }

        public Trie<T> execute(final Trie<T> node, final TrieObject<T> trieObject, final Character key) {
            // A missing child is created in the same comparator mode, and the object is then added
            // to that child's set.
            if (!node.children.containsKey(key)) {
                if (trieComparator != null) {
                    node.children.put(key, new Trie<>(trieComparator));
                } else {
                    node.children.put(key, new Trie<>());
                }
            }
            return executeOnChildWithKey(node, trieObject, key);
        }
    }


    private static class RemoveFromTrieOperation<T> extends AbstractTrieOperation<T> {
        /**
         * Follows existing children only, and leaves nodes whose sets become empty in place.
         */
        public Trie<T> execute(final Trie<T> node, final TrieObject<T> trieObject, final Character key) {
            if (!node.children.containsKey(key)) {
                return null;
            } else {
                return executeOnChildWithKey(node, trieObject, key);
            }
        }

        public void execute(final Trie<T> node, final TrieObject<T> trieObject) {
            node.descendantWords.remove(trieObject);
        }
    }
}

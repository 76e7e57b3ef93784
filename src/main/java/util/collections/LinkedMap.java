package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map kept as a doubly linked list of entries in insertion order; each node points to its
 * preceding and succeeding entry.<br/><br/>
 * <p>
 * Live iterators are notified of removals, so an entry can be removed while iterating, also with
 * safeIterator().
 */
public class LinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Weak keys let abandoned iterators drop out once collected; the Boolean values are never
     * read. Every iterator() call registers here, including those made by equals, hashCode and
     * toString.
     */
    public WeakHashMap<RemovalListener, Boolean> iterators = new WeakHashMap<>();
    public Node<K, V> head;
    public Node<K, V> tail;
    public int size = 0;

    /**
     * Returns the first k/v pair in this map, or null if the map is empty.
     *
     * @return the first k/v pair in this map, or null if the map is empty
     */
    public Map.Entry<K, V> eldest() {
        return head;
    }

    /**
     * Returns an iterator over the elements in this map in reverse element insertion order.
     *
     * @return a reverse-order iterator over the elements in this map
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Starts at the current tail and stops at the head captured now.
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns the last k/v pair in this map, or null if the map is empty.
     *
     * @return the last k/v pair in this map, or null if the map is empty
     */
    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Returns <tt>true</tt> if the given object is also a LinkedMap of the same size whose entries
     * are equal to the entries of this map in the same order.
     *
     * @param object object to be compared for equality with this map
     * @return <tt>true</tt> if the specified object is equal to this map
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof LinkedMap)) {
            return false;
        }
        LinkedMap other = (LinkedMap) object;
        if (size() != other.size()) {
            return false;
        }
        // Order matters: [a=1, b=2] does not equal [b=2, a=1]. A CacheMap can equal a plain
        // LinkedMap holding the same entries.
        Iterator<Map.Entry<K, V>> iterator1 = this.iterator();
        Iterator<Map.Entry<K, V>> iterator2 = other.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> entry1 = iterator1.next();
            Object entry2 = iterator2.next();
            if (entry1 == null && entry2 != null ||
                    entry1 != null && !entry1.equals(entry2)) {
                return false;
            }
        }
        return !(iterator1.hasNext() || iterator2.hasNext());
    }

    /**
     * Linear walk using the stored key's equals, so a stored null key throws NullPointerException.
     */
    public Node<K, V> findNode(Object key) {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Returns an iterator over the elements of this map, supports removal of an entry while iterating.
     *
     * @return an iterator over the elements of this map
     */
    public SafeIterator safeIterator() {
        SafeIterator iterator = new SafeIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Appends without looking for an existing key; putIfAbsent performs that check.
     */
    public Node<K, V> putLast(K key, V value) {
        Node<K, V> newNode = new Node<>(key, value);
        size++;
        if (tail == null) {
            head = newNode;
            tail = newNode;
            return newNode;
        }
        tail.next = newNode;
        newNode.prev = tail;
        tail = newNode;
        return newNode;
    }

    /**
     * Puts a k/v pair if the entry for the specified key absents. Does nothing if the map already contains a mapping for the key.
     *
     * @param key   key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with the specified key, or null if there was no mapping for the key
     */
    public V putIfAbsent(K key, V value) {
        Node<K, V> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        putLast(key, value);
        return null;
    }

    /**
     * Removes an entry for the specified key.
     *
     * @param key key whose mapping is to be removed from the map
     * @return the previous value associated with specified key, or <tt>null</tt> if there was no entry for the key
     */
    public V remove(Object key) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        size--;
        // Listeners run before unlinking, so they can still follow the removed node's prev and
        // next to step past it.
        if (!iterators.isEmpty()) {
            for (RemovalListener iterator : iterators.keySet()) {
                iterator.onRemoved(node);
            }
        }
        Node<K, V> prev = node.prev;
        if (prev != null) {
            prev.next = node.next;
        } else {
            head = node.next;
        }
        Node<K, V> next = node.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
        node.next = node.prev = null;
        return node.value;
    }

    /**
     * The hash code of a map is the sum of the hash codes of all the elements in the map.
     *
     * @return the hash code value for this map
     */
    public int hashCode() {
        // The sum wraps on overflow and ignores order, so maps with the same entries in a
        // different order hash alike yet are not equal.
        int h = 0;
        for (Iterator<Map.Entry<K, V>> i = this.iterator(); i.hasNext(); )
            h += i.next().hashCode();
        return h;
    }

    /**
     * Returns an iterator over the elements in this map in insertion order.
     *
     * @return an iterator over the elements in this map in insertion order
     */
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns the number of elements in this map.
     *
     * @return the number of elements in this map
     */
    public int size() {
        return size;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> i = iterator();
        boolean hasNext = i.hasNext();
        while (hasNext) {
            Map.Entry<K, V> e = i.next();
            builder.append(e.toString());
            // A separator is added only while more entries follow: two entries print as "[a=1,
            // b=2]", and an empty map prints as "[]".
            builder.append((hasNext = i.hasNext()) ? ", " : "");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Called before the node is unlinked, while its prev and next still point at its neighbours.
     */
    public interface RemovalListener {
        void onRemoved(Node<?, ?> node);
    }

    /**
     * Entries cannot change. Replacing a value takes remove then putIfAbsent, which also moves the
     * entry to the end.
     */
    public static class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public final V value;
        public Node<K, V> next;
        public Node<K, V> prev;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (!(object instanceof Node)) {
                return false;
            }
            Node<K, V> node = (Node) object;
            // Only another Node can be equal. A null key or value throws here and in hashCode.
            return key.equals(node.key) && value.equals(node.value);
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * next is the node next() returns; last is the final node to visit. Both are fixed at
     * creation, so entries appended later are never reached.
     */
    public static abstract class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener {
        public Node<K, V> last, next;

        public BaseIterator(Node<K, V> next, Node<K, V> last) {
            this.last = last;
            this.next = next;
        }

        @SuppressWarnings("unchecked")
        public void onRemoved(Node<?, ?> node) {
            Node<K, V> entry = (Node<K, V>) node;
            // Removing the only node still ahead ends the iteration.
            if (last == entry && entry == next) {
                next = last = null;
            }
            // Pull the bound one step back toward the starting end.
            if (last == entry) {
                last = opposite(last);
            }
            // Skip the removed node; its links are still intact when this runs.
            if (next == entry) {
                next = computeNext();
            }
        }

        public abstract Node<K, V> opposite(Node<K, V> node);

        /**
         * Once exhausted, this returns null instead of throwing.
         */
        public Map.Entry<K, V> next() {
            Node<K, V> oldNext = next;
            next = computeNext();
            return oldNext;
        }

        public abstract Node<K, V> advance(Node<K, V> node);

        public boolean hasNext() {
            return next != null;
        }

        public final Node<K, V> computeNext() {
            // Null when the bound was just returned or the range is empty; otherwise one step
            // further.
            return next == last || last == null ? null : advance(next);
        }
    }

    public static class DescendingIterator<K, V> extends BaseIterator<K, V> {

        public DescendingIterator(Node<K, V> next, Node<K, V> last) {
            super(next, last);
        }

        public Node<K, V> opposite(Node<K, V> node) {
            return node.next;
        }

        public Node<K, V> advance(Node<K, V> node) {
            return node.prev;
        }
    }

    public static class AscendingIterator<K, V> extends BaseIterator<K, V> {

        public AscendingIterator(Node<K, V> next, Node<K, V> last) {
            super(next, last);
        }

        public Node<K, V> opposite(Node<K, V> node) {
            return node.prev;
        }

        public Node<K, V> advance(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Follows links live with no fixed bound, so it also visits entries appended during the walk.
     */
    public class SafeIterator implements Iterator<Map.Entry<K, V>>, RemovalListener {

        /**
         * current is the node last returned; fresh means the next call starts from head.
         */
        public Node<K, V> current;
        public boolean fresh = true;

        public SafeIterator() {
        }

        @Override
        public void onRemoved(Node<?, ?> node) {
            if (node == current) {
                // Step back to the predecessor so the following next() yields the removed node's
                // successor. Removing the head makes the iterator restart from the new head.
                fresh = (current = current.prev) == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (fresh) {
                fresh = false;
                current = head;
            } else {
                // Past the end, this keeps returning null instead of throwing.
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            return fresh
                    ? head != null
                    : current != null && current.next != null;
        }
    }
}

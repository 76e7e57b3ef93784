package util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that caches entry navigation data.
 */
public class CacheMap<K, V> extends LinkedMap<K, V> {

    /**
     * Maps each key to its list node, so findNode is a hash lookup. Only putIfAbsent fills it, so
     * add entries through that, not putLast.
     */
    public HashMap<K, Node<K, V>> cache = new HashMap<>();

    @Override
    public Node<K, V> findNode(Object key) {
        return cache.get(key);
    }

    /**
     * Returns true if this map contains a mapping for the specified key.
     *
     * @param key key whose presence in the map is to be tested
     * @return true if this map contains a mapping for the specified key
     */
    public boolean contains(Object key) {
        return cache.containsKey(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        Node<K, V> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        Node<K, V> created = putLast(key, value);
        cache.put(key, created);
        return null;
    }

    @Override
    public V remove(Object key) {
        // Unlink before dropping the key: super.remove locates the node through this cache, so
        // removing the key first would leave the node in the list.
        V removed = super.remove(key);
        cache.remove(key);
        return removed;
    }

    /**
     * Returns the entry inserted just before the given key, or null if the key is absent or is the first one.
     */
    public Map.Entry<K, V> getEntry(Object key) {
        if (contains(key)) {
            return cache.get(key).prev;
        }
        return null;
    }
}

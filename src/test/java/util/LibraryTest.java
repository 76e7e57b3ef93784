package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.gatekeeper.GateKeeper;
import app.gatekeeper.GateKeeperStore;
import util.collections.CacheMap;
import util.collections.LinkedMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The plain Java parts: the linked maps, the gatekeeper store and the page's cipher. */
public class LibraryTest {

    /**
     * Values are letter offsets, "c" giving 2; a repeated key keeps its first value.
     */
    static <M extends LinkedMap<String, Integer>> M map(M map, String... keys) {
        for (String key : keys) {
            map.putIfAbsent(key, key.charAt(0) - 'a');
        }
        return map;
    }

    /** Walks the iterator, removing the given keys from the map when the walk reaches `at`. */
    static List<String> walk(Iterator<Map.Entry<String, Integer>> iterator, LinkedMap<String, Integer> map,
                             String at, String... removed) {
        List<String> seen = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            seen.add(key);
            if (key.equals(at)) {
                for (String r : removed) {
                    map.remove(r);
                }
            }
        }
        return seen;
    }

    @Test
    public void linkedMapKeepsOrderWhileEntriesAreRemovedDuringEachIteration() {
        LinkedMap<String, Integer> map = map(new LinkedMap<>(), "a", "b", "c", "d");
        // Removing an entry the walk has not reached yet skips it: c never shows.
        assertEquals(Arrays.asList("a", "b", "d"), walk(map.iterator(), map, "a", "c"));
        assertEquals(Arrays.asList("a", "b"), walk(map.iterator(), map, "a", "d"));
        // The map is a, b now; removing the current and next entries ends the walk.
        assertEquals(Arrays.asList("a"), walk(map.iterator(), map, "a", "a", "b"));
        assertEquals(0, map.size());
        assertNull(map.eldest());

        map = map(new LinkedMap<>(), "a", "b", "c", "d");
        // Descending walks skip entries removed ahead of them too.
        assertEquals(Arrays.asList("d", "c", "a"), walk(map.descendingIterator(), map, "d", "b"));
        assertEquals(Arrays.asList("d", "c"), walk(map.descendingIterator(), map, "c", "a"));

        map = map(new LinkedMap<>(), "a", "b", "c");
        Iterator<Map.Entry<String, Integer>> ascending = map.iterator();
        Iterator<Map.Entry<String, Integer>> safe = map.safeIterator();
        // Added after both iterators exist: only the safe iterator reaches e.
        map.putIfAbsent("e", 4);
        assertEquals(Arrays.asList("a", "b", "c"), walk(ascending, map, "-"));
        // Removing the current entry and an earlier one does not stop the safe walk.
        assertEquals(Arrays.asList("a", "b", "c", "e"), walk(safe, map, "b", "b", "a"));
        assertEquals(Arrays.asList("c", "e"), walk(map.safeIterator(), map, "c", "c"));
        assertEquals("[e=4]", map.toString());
        assertEquals("e", map.newest().getKey());
    }

    @Test
    public void linkedMapsEqualOnlyWithTheSameEntriesInTheSameOrder() {
        LinkedMap<String, Integer> ab = map(new LinkedMap<>(), "a", "b");
        LinkedMap<String, Integer> ba = map(new LinkedMap<>(), "b", "a");
        // Equality is by entries and order, so a CacheMap can equal a LinkedMap.
        assertEquals(ab, map(new CacheMap<>(), "a", "b"));
        assertNotEquals(ab, ba);
        assertNotEquals(ab, map(new LinkedMap<>(), "a"));
        // Order does not enter the hash code, though it enters equality.
        assertEquals(ab.hashCode(), ba.hashCode());
        assertEquals("[a=0, b=1]", ab.toString());
        assertEquals("[]", new LinkedMap<>().toString());
        assertEquals(Integer.valueOf(0), ab.putIfAbsent("a", 9));
        assertThrows(UnsupportedOperationException.class, () -> ab.eldest().setValue(5));
    }

    @Test
    public void cacheMapFindsEntriesAndTheirPredecessors() {
        CacheMap<String, Integer> map = map(new CacheMap<>(), "a", "b", "c");
        assertTrue(map.contains("b"));
        // getEntry gives the entry before the key, null for the first or an absent key.
        assertEquals("a", map.getEntry("b").getKey());
        assertNull(map.getEntry("a"));
        assertNull(map.getEntry("z"));
        assertEquals(Integer.valueOf(1), map.remove("b"));
        assertFalse(map.contains("b"));
        assertEquals("a", map.getEntry("c").getKey());
        assertEquals("[a=0, c=2]", map.toString());
        assertNull(map.remove("b"));
    }

    @Test
    public void gateKeepersAreStoredPerAppId() {
        GateKeeperStore store = new GateKeeperStore();
        assertNull(store.getGateKeepers("app"));
        store.setGateKeepers("app", Arrays.asList(new GateKeeper("x", true), new GateKeeper("x", false)));
        // Two gatekeepers named x are stored as one.
        assertEquals(Arrays.asList(new GateKeeper("x", false)), store.getGateKeepers("app"));
        assertNull(store.getGateKeepers("other"));
        assertThrows(NullPointerException.class, () -> store.getGateKeepers(null));
    }

    @Test
    public void cryptoRoundTripsUnderTheSameKeyOnly() {
        String key = "1700000000000";
        for (String text : new String[]{"", "42", "session é/+'\"", "x".repeat(100)}) {
            String encrypted = Crypto.encrypt(text, key);
            // Output stays in the Base64 alphabet, so it fits in the page's single-quoted globals.
            assertTrue(encrypted.matches("[A-Za-z0-9+/=]+"));
            assertEquals(text, Crypto.decrypt(encrypted, key));
        }
        assertEquals("a", Crypto.decrypt(Crypto.encrypt("a", ""), ""));
        // A wrong key or bad input throws instead of returning garbage.
        assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(Crypto.encrypt("secret", key), "other"));
        assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt("not base64!", key));
    }
}

// Small replacement for QuitNow! Cache's QNCache (not served on Maven Central): an in-memory, thread-safe key/value cache.
package com.fewlaps.quitnowcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values set without a keepalive, the only way the code sets them, stay until removed: the
 * library's default keepalive is "forever".
 */
public class QNCache<T> {
    private final Map<String, T> map = Collections.synchronizedMap(new HashMap<String, T>());

    QNCache() {
    }

    public void set(String key, T value) {
        map.put(key, value);
    }

    public T get(String key) {
        return map.get(key);
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public void removeAll() {
        map.clear();
    }
}

// Stand-in for the host platform: an in-memory cache of plain values, hashes of fields that expire, and sets.
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Map<String, Object>> hashes = new HashMap<String, Map<String, Object>>();
    private final Map<String, Long> expiries = new HashMap<String, Long>();
    private final Map<String, Set<String>> sets = new HashMap<String, Set<String>>();

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key, String field) {
        Long expiry = expiries.get(key + "\n" + field);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key, field);
        }
        Map<String, Object> hash = hashes.get(key);
        return hash == null ? null : hash.get(field);
    }

    public synchronized void put(String key, String field, Object value, int timeout, TimeUnit unit) {
        Map<String, Object> hash = hashes.get(key);
        if (hash == null) {
            hash = new HashMap<String, Object>();
            hashes.put(key, hash);
        }
        hash.put(field, value);
        expiries.put(key + "\n" + field, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    public synchronized void remove(String key) {
        values.remove(key);
        hashes.remove(key);
        sets.remove(key);
    }

    public synchronized void remove(String key, String field) {
        Map<String, Object> hash = hashes.get(key);
        if (hash != null) {
            hash.remove(field);
        }
        expiries.remove(key + "\n" + field);
    }

    public synchronized void addSetValues(String key, String[] members) {
        Set<String> set = sets.get(key);
        if (set == null) {
            set = new LinkedHashSet<String>();
            sets.put(key, set);
        }
        for (String member : members) {
            set.add(member);
        }
    }

    public synchronized String[] getSetValues(String key) {
        Set<String> set = sets.get(key);
        return set == null ? new String[0] : set.toArray(new String[0]);
    }

    public synchronized void removeSetValues(String key, String[] members) {
        Set<String> set = sets.get(key);
        if (set != null) {
            for (String member : members) {
                set.remove(member);
            }
        }
    }
}

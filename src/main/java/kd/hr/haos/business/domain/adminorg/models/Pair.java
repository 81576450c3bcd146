/*
 * Holds one key and one value in final fields; either may be null, and the pair cannot be
 * re-pointed after construction.
 */
package kd.hr.haos.business.domain.adminorg.models;

/**
 * 键值对
 */
public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}

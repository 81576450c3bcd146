// Stand-in for the platform interface of this name: an app-wide cache of values by key.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}

// Stand-in for the platform class of this name: the platform's caches.
package kd.bos.cache;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }
}

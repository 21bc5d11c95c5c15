// Stand-in for the host platform: hands out one in-memory distributed cache per region.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new HashMap<String, DistributeSessionlessCache>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache cache = caches.get(region);
        if (cache == null) {
            cache = new DistributeSessionlessCache();
            caches.put(region, cache);
        }
        return cache;
    }
}

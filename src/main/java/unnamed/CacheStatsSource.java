/*
 * Contract for a cache that reports hit and miss counts, per-key entries, and can reset.
 */
package unnamed;

import java.util.Map;

public interface CacheStatsSource<K> {
    int getHitCount();

    int getMissCount();

    Map<K, Integer> getEntries();

    void reset();
}

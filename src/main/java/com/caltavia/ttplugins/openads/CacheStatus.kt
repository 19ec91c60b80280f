package com.caltavia.ttplugins.openads

/**
 * Where the open ad's load stands: none loaded, a load in flight, or an ad ready.
 */
internal enum class CacheStatus {
    NotCached,
    /**
     * From here a load has started and no ad is ready yet.
     */
    Caching,
    Cached
}

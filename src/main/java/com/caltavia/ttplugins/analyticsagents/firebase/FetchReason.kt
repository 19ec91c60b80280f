package com.caltavia.ttplugins.analyticsagents.firebase

/**
 * Why remote config is fetched: the load at start, the reload on a new session, or a mid-session fetch.
 */
enum class FetchReason {
    /**
     * Reordering these constants changes their ordinal values.
     */
    LOAD,
    RELOAD,
    MID_SESSION
}

/*
 * Times named intervals in wall-clock millis through one shared instance: start records a start
 * time per id, and lap reports elapsed time while the id keeps running. Stop moves the id from the
 * running map to the done map, where getFinished reads it. Misuse is logged and yields null rather
 * than throwing.
 */
package com.caltavia.ttplugins.core.stopwatch

import android.util.Log

class Stopwatch private constructor() {

    private val running: HashMap<String, Long> = HashMap()
    /**
     * Nothing removes entries here, so a stopped id can never be started again.
     */
    private val done: HashMap<String, StopwatchResult> = HashMap()

    fun getFinished(id: String): StopwatchResult? {
        if (!done.containsKey(id)) {
            Log.e(TAG, "getFinished:: stopwatch with id = \"$id\" not found.")
            return null
        }
        return done[id]
    }

    /**
     * Nothing is stored; an id started at 1000 and lapped at 1450 gives a 450 ms result.
     */
    fun lap(id: String, lap: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }

        running[id]?.let {
            val result = StopwatchResult(
                it,
                System.currentTimeMillis(),
                id,
                lap
            )
            return result
        }
        return null
    }

    fun start(id: String) {
        if (running.containsKey(id) || done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already exists.")
            return
        }
        running[id] = System.currentTimeMillis()
    }

    fun stop(id: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }

        // The result is stored before removal, so the returned result is the one getFinished later
        // gives.
        running[id]?.let {
            done[id] = StopwatchResult(
                it,
                System.currentTimeMillis(),
                id
            )
            running.remove(id)
            return done[id]
        }
        return null
    }

    /**
     * Creating a result logs its duration at debug level.
     */
    class StopwatchResult(val startTime: Long, val endTime: Long, stopwatchTag: String, lap: String? = null) {

        init {
            if (lap == null) {
                Log.d(TAG, "StopwatchResult:: \"$stopwatchTag\"; measured ${inMillis()}ms")
            } else {
                Log.d(TAG, "StopwatchResult:: \"$stopwatchTag\" lap \"$lap\"; stopwatch measured ${inMillis()}ms")
            }
        }

        /**
         * Each step truncates: 5,399,999 ms gives 5399 s, 89 min, 1 h.
         */
        fun inHours(): Long = inMinutes() / 60

        fun inMillis(): Long = endTime - startTime

        fun inMinutes(): Long = inSeconds() / 60

        fun inSeconds(): Long = inMillis() / 1000
    }

    companion object {
        const val TAG = "Stopwatch"

        @Volatile
        private var instance: Stopwatch? = null

        /**
         * The volatile read skips the lock once set; the second check inside synchronized stops
         * two threads each creating an instance.
         */
        val stopwatchInstance: Stopwatch
            get() = instance ?: synchronized(this) {
                instance ?: Stopwatch().also { instance = it }
            }
    }
}

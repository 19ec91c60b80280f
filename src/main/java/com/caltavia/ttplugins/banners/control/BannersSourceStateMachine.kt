/*
 * Chooses which banner source should be on screen from per-source readiness flags. onReadyChanged
 * records one flag, and reduce picks REAL if ready, otherwise HOUSE if ready, otherwise NONE.
 * Listeners get onSourceChange only when that pick differs from currentSource.
 */
package com.caltavia.ttplugins.banners.control

import android.util.Log
import com.caltavia.ttplugins.banners.control.interfaces.BannerSource
import java.util.EnumMap

class BannersSourceStateMachine {
    private val sourceStates = EnumMap<BannerSource, Boolean>(BannerSource::class.java)
    private val listeners = mutableListOf<BannersController>()

    var currentSource = BannerSource.NONE
    var previousSource = BannerSource.NONE
        private set

    /**
     * Every flag starts false, so NONE stays picked until a source reports ready.
     */
    init {
        for (source in BannerSource.values()) {
            sourceStates[source] = false
        }
    }

    //region State Machine

    private fun reduce(): BannerSource? {
        Log.d("BannersSourceStateMachine", "reduce: source states = ${sourceStates}")
        val reducedSource = when {
            sourceStates[BannerSource.REAL] == true -> BannerSource.REAL
            sourceStates[BannerSource.HOUSE] == true -> BannerSource.HOUSE
            else -> BannerSource.NONE
        }

        // Example: REAL false and HOUSE true give HOUSE; if REAL then turns ready the result is
        // REAL and previousSource becomes HOUSE. An unchanged pick returns null and leaves
        // previousSource as it was.
        return if (reducedSource == currentSource) {
            null
        } else {
            previousSource = currentSource
            currentSource = reducedSource
            reducedSource
        }
    }

    //endregion

    //region Controllers

    fun addListener(listener: BannersController) {
        Log.d("BannersSourceStateMachine", "addListener:: listener of class: ${BannersController::class.simpleName}")
        listeners.add(listener)
    }

    fun onReadyChanged(isReady: Boolean, source: BannerSource) {
        Log.d("BannersSourceStateMachine", "onReadyChanged:: isReady = $isReady, source = $source")
        sourceStates[source] = isReady

        val newReducedState = this.reduce()

        if (newReducedState != null) {
            Log.d("BannersSourceStateMachine", "onReadyChanged:: state reduced to $newReducedState")
            for (listener in listeners) {
                listener.onSourceChange(newReducedState)
            }
        } else {
            Log.d("BannersSourceStateMachine", "onReadyChanged:: reduced state equal to previous, not updating")
        }
    }

    //endregion

}

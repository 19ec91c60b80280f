/*
 * Turns pause keys, disable keys and a desired visibility into commands for banner sources.
 * dispatch applies one event to an immutable State under a lock, saving the prior State as
 * previousState. reduce then derives a VisibilityCommand from the new State and from what changed
 * since the prior one. Listeners are notified, still under the lock, only when that command
 * differs from the stored one. Any pause or disable key hides banners; the first pause key
 * arriving or the last one leaving emits PAUSE or RESUME, and the same for disable keys emits STOP
 * or START.
 */
package com.caltavia.ttplugins.banners.control

import android.util.Log
import com.caltavia.ttplugins.banners.control.interfaces.AddDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.AddPauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.BannerLoadListener
import com.caltavia.ttplugins.banners.control.interfaces.BannerStateObserver
import com.caltavia.ttplugins.banners.control.interfaces.HideEvent
import com.caltavia.ttplugins.banners.control.interfaces.PauseCommand
import com.caltavia.ttplugins.banners.control.interfaces.RemoveDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.RemovePauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowState
import com.caltavia.ttplugins.banners.control.interfaces.SourceLifecycleCommand
import com.caltavia.ttplugins.banners.control.interfaces.VisibilityCommand

class BannersVisibilityStateMachine {
    private val lock = Any()

    var currentState = State()
        private set
    var previousState = State()
        private set

    val listeners = mutableListOf<BannerStateObserver>()

    /**
     * START is emitted the first time banners become showable or when the disable set empties;
     * nothing sets this back to true, so after a STOP only the disable set emptying starts sources
     * again.
     */
    private var startPending = true

    //region State machine

    fun reduce(): VisibilityCommand? {
        val noPauseSources = currentState.pauseSources.isEmpty()
        val noDisableSources = currentState.disableSources.isEmpty()
        val shouldShow = noPauseSources
                && noDisableSources
                && currentState.desiredVisibility == Visibility.SHOWING

        val hadNoPauseSources = previousState.pauseSources.isEmpty()
        val hadNoDisableSources = previousState.disableSources.isEmpty()

        var mVisibility = ShowState.SHOW
        var mLifecycle = SourceLifecycleCommand.NONE
        var mPause = PauseCommand.NONE

        val bannersCurrentOutput = currentState.currentActiveCommand

        // Example: a SHOW command is active and the Activity pause key arrives, so shouldShow is
        // false and the old command was SHOW, giving HIDE with PAUSE; when the key leaves, the old
        // command is HIDE, giving SHOW with RESUME.
        if (shouldShow) {
            mVisibility = ShowState.SHOW

            if (bannersCurrentOutput==null || bannersCurrentOutput.state != mVisibility) {
                mPause = PauseCommand.RESUME
            }

            if (startPending) {
                mLifecycle = SourceLifecycleCommand.START
                startPending = false
            }
        } else {
            mVisibility = ShowState.HIDE

            if (bannersCurrentOutput?.state == ShowState.SHOW) {
                mPause = PauseCommand.PAUSE
            }
        }

        // Pause sources drive pause/resume, disable sources drive start/stop
        if (!noPauseSources && hadNoPauseSources) {
            // These transition rules override the branch above and compare against previousState,
            // the State before this event; a pause key arriving while a disable key already hides
            // banners still yields PAUSE.
            mPause = PauseCommand.PAUSE
        }

        if (noPauseSources && !hadNoPauseSources && shouldShow) {
            // RESUME needs shouldShow, so clearing the last pause key while a disable key remains
            // emits none.
            mPause = PauseCommand.RESUME
        }

        if (!noDisableSources && hadNoDisableSources) {
            mLifecycle = SourceLifecycleCommand.STOP
        }

        if (noDisableSources && !hadNoDisableSources) {
            mLifecycle = SourceLifecycleCommand.START
            startPending = false
        }

        var newOutput: VisibilityCommand? = VisibilityCommand(
            state = mVisibility, lifecycle = mLifecycle, pause = mPause)

        // An unchanged command becomes null, so repeated identical events notify nobody.
        if (newOutput != bannersCurrentOutput) {
            currentState = currentState.copy(currentActiveCommand = newOutput)
        } else {
            newOutput = null
        }

        Log.d("BannersVisibilityStateMachine", "reduce:: current state = $currentState")
        Log.d("BannersVisibilityStateMachine", "reduce:: previous state = $previousState")

        return newOutput
    }

    //endregion

    //region Controllers

    fun dispatch(event: BannerLoadListener) {
        synchronized(lock) {
            Log.d("BannersVisibilityStateMachine", "dispatch:: event = $event")
            previousState = currentState

            // Events of other types leave the State as is but still run reduce.
            currentState = when (event) {
                is AddDisableSourceEvent -> currentState.copy(disableSources = currentState.disableSources + event.source)
                is RemoveDisableSourceEvent -> currentState.copy(disableSources = currentState.disableSources - event.source)
                is AddPauseSourceEvent -> currentState.copy(pauseSources = currentState.pauseSources + event.source)
                is RemovePauseSourceEvent -> currentState.copy(pauseSources = currentState.pauseSources - event.source)
                is HideEvent -> currentState.copy(desiredVisibility = Visibility.HIDING)
                is ShowEvent -> currentState.copy(desiredVisibility = Visibility.SHOWING)
                else -> currentState
            }

            val newReducedState = reduce()

            if (newReducedState != null) {
                Log.d("BannersVisibilityStateMachine", "dispatch:: state reduced to $newReducedState")
                // Listeners run while the lock is held, so a dispatch from another thread waits
                // until every listener has returned.
                for (listener in listeners) {
                    listener.onStateChanged(newReducedState)
                }
            } else {
                Log.d("BannersVisibilityStateMachine", "dispatch:: reduced state equal to previous, not updating")
            }
        }
    }

    //endregion
}

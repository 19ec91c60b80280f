/*
 * Checks the two banner state machines with no views involved. The visibility machine takes show,
 * hide, pause-key and disable-key events through dispatch. It passes its listeners a
 * VisibilityCommand made of a show state, a source lifecycle command and a pause command; the test
 * records each one and compares the list. One-shot parts such as START, PAUSE and RESUME appear
 * only in the command where they take effect, and an unchanged command is not sent again. The
 * source machine picks a source from readiness reports, preferring real over house over none, and
 * keeps the one it replaced.
 */
package com.caltavia.ttplugins.banners

import com.caltavia.ttplugins.banners.control.BannersSourceStateMachine
import com.caltavia.ttplugins.banners.control.BannersVisibilityStateMachine
import com.caltavia.ttplugins.banners.control.interfaces.AddDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.AddPauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.BannerSource
import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceApi
import com.caltavia.ttplugins.banners.control.interfaces.BannerStateObserver
import com.caltavia.ttplugins.banners.control.interfaces.CustomSource
import com.caltavia.ttplugins.banners.control.interfaces.HideEvent
import com.caltavia.ttplugins.banners.control.interfaces.PauseCommand
import com.caltavia.ttplugins.banners.control.interfaces.RealSourceKey
import com.caltavia.ttplugins.banners.control.interfaces.RemoveDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.RemovePauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowState
import com.caltavia.ttplugins.banners.control.interfaces.SourceLifecycleCommand
import com.caltavia.ttplugins.banners.control.interfaces.VisibilityCommand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannersStateMachinesTest {

    /**
     * Commands in the order the listener received them; tests clear the list to look at one
     * stretch of events.
     */
    private val commands = mutableListOf<VisibilityCommand>()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh machine with this one
     * listener.
     */
    private val visibility = BannersVisibilityStateMachine().apply {
        listeners.add(BannerStateObserver { commands.add(it) })
    }

    private fun cmd(state: ShowState, lifecycle: SourceLifecycleCommand, pause: PauseCommand) =
        VisibilityCommand(state, lifecycle, pause)

    @Test
    fun showStartsOnceAndHideShowOnlyPausesAndResumes() {
        visibility.dispatch(ShowEvent)
        // A repeat show drops the one-shot START and RESUME, so the output is SHOW with NONE for
        // both.
        visibility.dispatch(ShowEvent) // the one-shot parts drop: a plain SHOW
        visibility.dispatch(ShowEvent) // same output: nobody is told
        visibility.dispatch(HideEvent)
        visibility.dispatch(ShowEvent)
        // Five events give four commands: the third show repeats the second's output, and the
        // later show resumes without starting again.
        assertEquals(listOf(
            cmd(ShowState.SHOW, SourceLifecycleCommand.START, PauseCommand.RESUME),
            cmd(ShowState.SHOW, SourceLifecycleCommand.NONE, PauseCommand.NONE),
            cmd(ShowState.HIDE, SourceLifecycleCommand.NONE, PauseCommand.PAUSE),
            cmd(ShowState.SHOW, SourceLifecycleCommand.NONE, PauseCommand.RESUME)), commands)
    }

    @Test
    fun pauseKeysHideUntilEveryKeyIsLifted() {
        visibility.dispatch(ShowEvent)
        commands.clear()
        visibility.dispatch(AddPauseSourceEvent(CustomSource("shop")))
        visibility.dispatch(AddPauseSourceEvent(BannerSourceApi.Activity))
        // Pause keys form a set, so adding Activity twice changes nothing and sends nothing.
        visibility.dispatch(AddPauseSourceEvent(BannerSourceApi.Activity)) // a set: held once
        visibility.dispatch(RemovePauseSourceEvent(BannerSourceApi.Activity))
        // Removing Activity once lifts it, but "shop" still holds, so the state stays HIDE.
        assertEquals(ShowState.HIDE, visibility.currentState.currentActiveCommand!!.state)
        visibility.dispatch(RemovePauseSourceEvent(CustomSource("shop")))
        // The first key hides and pauses, and the second add drops PAUSE. The duplicate add and
        // the Activity removal leave that output unchanged, so nothing is sent; lifting "shop"
        // shows and resumes.
        assertEquals(listOf(
            cmd(ShowState.HIDE, SourceLifecycleCommand.NONE, PauseCommand.PAUSE),
            cmd(ShowState.HIDE, SourceLifecycleCommand.NONE, PauseCommand.NONE),
            cmd(ShowState.SHOW, SourceLifecycleCommand.NONE, PauseCommand.RESUME)), commands)

        // the last key lifted while Unity hides the banner resumes nothing; the next show does
        commands.clear()
        visibility.dispatch(AddPauseSourceEvent(CustomSource("shop")))
        visibility.dispatch(HideEvent)
        visibility.dispatch(RemovePauseSourceEvent(CustomSource("shop")))
        visibility.dispatch(ShowEvent)
        // While Unity hides, lifting "shop" changes nothing and sends nothing; the next show then
        // resumes.
        assertEquals(listOf(
            cmd(ShowState.HIDE, SourceLifecycleCommand.NONE, PauseCommand.PAUSE),
            cmd(ShowState.HIDE, SourceLifecycleCommand.NONE, PauseCommand.NONE),
            cmd(ShowState.SHOW, SourceLifecycleCommand.NONE, PauseCommand.RESUME)), commands)
    }

    @Test
    fun disableKeyLiftedBeforeTheFirstShowStartsOnce() {
        visibility.dispatch(AddDisableSourceEvent(RealSourceKey))
        visibility.dispatch(RemoveDisableSourceEvent(RealSourceKey))
        visibility.dispatch(ShowEvent)
        // Disable before any show stops and hides, and lifting it sends START while still hidden.
        // The first show then only resumes, since START was already sent.
        assertEquals(listOf(
            cmd(ShowState.HIDE, SourceLifecycleCommand.STOP, PauseCommand.NONE),
            cmd(ShowState.HIDE, SourceLifecycleCommand.START, PauseCommand.NONE),
            cmd(ShowState.SHOW, SourceLifecycleCommand.NONE, PauseCommand.RESUME)), commands)
    }

    @Test
    fun disableKeyStopsAndLiftingItStartsAgain() {
        visibility.dispatch(ShowEvent)
        commands.clear()
        visibility.dispatch(AddDisableSourceEvent(RealSourceKey))
        visibility.dispatch(RemoveDisableSourceEvent(RealSourceKey))
        // After a show, disable stops and pauses in one command; lifting it starts and resumes in
        // one command.
        assertEquals(listOf(
            cmd(ShowState.HIDE, SourceLifecycleCommand.STOP, PauseCommand.PAUSE),
            cmd(ShowState.SHOW, SourceLifecycleCommand.START, PauseCommand.RESUME)), commands)
    }

    @Test
    fun sourceMachinePrefersRealThenHouseThenNone() {
        val sources = BannersSourceStateMachine()
        sources.onReadyChanged(true, BannerSource.HOUSE)
        assertEquals(BannerSource.HOUSE, sources.currentSource)
        sources.onReadyChanged(true, BannerSource.REAL)
        assertEquals(BannerSource.REAL, sources.currentSource)
        assertEquals(BannerSource.HOUSE, sources.previousSource)
        // Losing HOUSE while REAL is current changes nothing, so previousSource stays HOUSE.
        sources.onReadyChanged(false, BannerSource.HOUSE) // REAL still wins: no change
        assertEquals(BannerSource.HOUSE, sources.previousSource)
        // With HOUSE already gone, losing REAL leaves NONE, and previousSource records REAL.
        sources.onReadyChanged(false, BannerSource.REAL)
        assertEquals(BannerSource.NONE, sources.currentSource)
        assertEquals(BannerSource.REAL, sources.previousSource)
    }
}

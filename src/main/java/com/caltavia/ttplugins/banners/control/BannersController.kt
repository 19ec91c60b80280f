/*
 * Connects two banner sources, their on-screen host and two state machines. Visibility requests,
 * Activity lifecycle actions, config updates and environment pause or resume calls become events
 * dispatched to stateMachine. Its commands come back through onStateChanged, which activates,
 * pauses, stops or resumes both the real and the house source. sourceStateMachine turns per-source
 * readiness into a single pick and calls onSourceChange, which destroys the old source and
 * requests banners from the new one. Both paths end in updateBannerVisualState, which shows the
 * picked source's view only while the latest command says SHOW.
 */
package com.caltavia.ttplugins.banners.control

import android.app.Activity
import android.util.Log
import android.view.View
import com.caltavia.ttplugins.banners.TTPBannerImpl
import com.caltavia.ttplugins.banners.control.interfaces.AddDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.AddPauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.BannerControlCallback
import com.caltavia.ttplugins.banners.control.interfaces.BannerLifecycleAction
import com.caltavia.ttplugins.banners.control.interfaces.BannerSource
import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceApi
import com.caltavia.ttplugins.banners.control.interfaces.BannerStateObserver
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityAction
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityListener
import com.caltavia.ttplugins.banners.control.interfaces.CustomSource
import com.caltavia.ttplugins.banners.control.interfaces.HideEvent
import com.caltavia.ttplugins.banners.control.interfaces.HouseSourceKey
import com.caltavia.ttplugins.banners.control.interfaces.PauseCommand
import com.caltavia.ttplugins.banners.control.interfaces.RealSourceKey
import com.caltavia.ttplugins.banners.control.interfaces.RemoveDisableSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.RemovePauseSourceEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowEvent
import com.caltavia.ttplugins.banners.control.interfaces.ShowState
import com.caltavia.ttplugins.banners.control.interfaces.SourceLifecycleCommand
import com.caltavia.ttplugins.banners.control.interfaces.VisibilityCommand
import com.caltavia.ttplugins.banners.integration.HouseBannersSource
import com.caltavia.ttplugins.banners.integration.LoadBannersFromServer
import com.caltavia.ttplugins.banners.integration.RealBannersSource
import com.caltavia.ttplugins.banners.integration.interfaces.BannersSource
import com.caltavia.ttplugins.banners.ui.BannerViewHost
import com.caltavia.ttplugins.banners.utils.BannerReadyCallback
import com.caltavia.ttplugins.banners.utils.BannersConfig
import com.caltavia.ttplugins.banners.utils.interfaces.BannerOptions
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.Elephant
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BannersController(elephant: Elephant, httpConnectorFactory: TTPHttpConnectorFactory, activity: Activity?, analytics: Analytics?, adProvider: TTPAdProvider, configManager: BannerOptions): BannerVisibilityListener, BannerStateObserver, BannerControlCallback, BannerReadyCallback {
    /**
     * Receives every visibility event from this controller; its currentActiveCommand is the last
     * emitted command, read back by requestVisibility and updateBannerVisualState.
     */
    val stateMachine = BannersVisibilityStateMachine()
    @JvmField val sourceStateMachine = BannersSourceStateMachine()

    val realSource = RealBannersSource(adProvider, configManager, com.caltavia.ttplugins.banners.control.RealBannersSource(this))

    /**
     * The lambda is evaluated on each call, so the house source reads the real source's size at
     * that moment rather than at construction.
     */
    val houseSource = HouseBannersSource(elephant, httpConnectorFactory, activity, analytics, configManager, { ->
        realSource.size
    }, com.caltavia.ttplugins.banners.control.HouseBannersSource(this))

    /**
     * Height changes reported by the host go to primaryBanner; while primaryBanner is null they
     * are only logged.
     */
    internal val bannerViewHost = BannerViewHost(activity, configManager, { height ->
        Log.d("BannersController", "bannerViewHost.heightChange:: height = $height")
        primaryBanner?.onHeightChange(height)
    })

    var primaryBanner: TTPBannerImpl? = null
    @JvmField var secondaryBanner: TTPBannerImpl? = null

    /**
     * Runs after all the property initializers above, so any onStateChanged call triggered by the
     * onReady dispatches already finds realSource, houseSource and bannerViewHost built.
     */
    init {
        Log.d("BannersController", "init::")

        configManager.addListener(this)
        stateMachine.listeners.add(this)
        sourceStateMachine.addListener(this)
        // Called only after the listeners are added, so the first config's command reaches
        // onStateChanged; starting from the HIDING state that command is a HIDE, which ends in
        // bannerViewHost.hide().
        onReady(configManager.getBannersConfig())
    }

    //region BannerVisibilityListener

    override fun requestVisibility(request: BannerVisibilityAction): Boolean {
        Log.d("BannersController", "requestVisibility:: request: $request")
        when (request) {
            BannerVisibilityAction.SHOW -> stateMachine.dispatch(ShowEvent)
            BannerVisibilityAction.HIDE -> stateMachine.dispatch(HideEvent)
        }

        // The stored command now reflects this request together with any pause or disable keys, so
        // a SHOW request while the Activity is paused yields false; true needs a SHOW command and
        // a picked source of REAL or HOUSE.
        val currentVisibilityCommand = stateMachine.currentState.currentActiveCommand
        val shouldBannerBeVisible = currentVisibilityCommand != null && currentVisibilityCommand.state == ShowState.SHOW
        val isAnyAdSourceAvailable = sourceStateMachine.currentSource != BannerSource.NONE

        return shouldBannerBeVisible && isAnyAdSourceAvailable
    }

    //endregion

    //region BannerStateObserver

    override fun onStateChanged(command: VisibilityCommand) {
        Log.d("BannersController", "onStateChanged:: command = $command")
        // Source lifecycle
        if (command.lifecycle == SourceLifecycleCommand.START) {
            // Activation runs before resume and pause before deactivation, so a command carrying
            // both, such as the first SHOW with START and RESUME, reaches each source in that
            // order.
            activateSource(realSource)
            activateSource(houseSource)
        }

        if (command.pause == PauseCommand.PAUSE) {
            pauseSource(realSource)
            pauseSource(houseSource)
        }

        if (command.lifecycle == SourceLifecycleCommand.STOP) {
            // STOP comes only from a disable key arriving; pause keys pause sources but never
            // deactivate them.
            deactivateSource(realSource)
            deactivateSource(houseSource)
        }

        if (command.pause == PauseCommand.RESUME) {
            resumeSource(realSource)
            resumeSource(houseSource)
        }

        // Source visibility
        updateBannerVisualState()
    }

    //endregion

    override fun onLifecycleAction(action: BannerLifecycleAction, sessionNumber: Long) {
        Log.d("BannersController", "lifecycle:: action = $action, sessionNumber = $sessionNumber")
        when (action) {
            // RESUME removes the Activity pause source and PAUSE adds it; the set holds it at most
            // once, so repeated PAUSE calls need a single RESUME.
            BannerLifecycleAction.RESUME -> stateMachine.dispatch(RemovePauseSourceEvent(BannerSourceApi.Activity))
            BannerLifecycleAction.PAUSE -> stateMachine.dispatch(AddPauseSourceEvent(BannerSourceApi.Activity))
            BannerLifecycleAction.NEW_SESSION -> loadBannersFromServer(sessionNumber)
        }
    }

    override fun onReady(newConfig: BannersConfig) {
        Log.d("BannersController", "onConfigUpdate:: newConfig = $newConfig")
        // Either flag puts a key in the disable set; any key there keeps all banners hidden, and
        // the first key to arrive stops both sources, not just the one its name suggests. Removing
        // a key that is absent leaves the set unchanged.
        if (newConfig.noAds) {
            stateMachine.dispatch(AddDisableSourceEvent(RealSourceKey))
        } else {
            stateMachine.dispatch(RemoveDisableSourceEvent(RealSourceKey))
        }

        if (newConfig.disable) {
            stateMachine.dispatch(AddDisableSourceEvent(HouseSourceKey))
        } else {
            stateMachine.dispatch(RemoveDisableSourceEvent(HouseSourceKey))
        }
    }

    override fun onEnvironmentAction(action: Banners.Action, source: String) {
        Log.d("BannersController", "environmentAction:: action = $action, source = $source")
        when (action) {
            // Each distinct source string is its own pause key; PAUSE pauses banners and RESUME
            // lifts that pause, and banners stay paused until every paused key is resumed.
            Banners.Action.PAUSE -> stateMachine.dispatch(AddPauseSourceEvent(CustomSource(source)))
            Banners.Action.RESUME -> stateMachine.dispatch(RemovePauseSourceEvent(CustomSource(source)))
        }
    }

    private fun activateSource(source: BannersSource) {
        source.activate()
    }

    private fun deactivateSource(source: BannersSource) {
        source.deactivate()
    }

    private fun pauseSource(source: BannersSource) {
        source.pause()
    }

    private fun resumeSource(source: BannersSource) {
        source.resume()
    }

    private fun updateBannerVisualState() {
        // Shows only when the latest command is SHOW, a source is picked and that source already
        // has a view; for example, SHOW with HOUSE picked but houseSource.view null hides the
        // host.
        if (stateMachine.currentState.currentActiveCommand?.state == ShowState.SHOW) {
            Log.d("BannersController", "bannerVisualStateUpdate:: banner should be showing, will show active source")

            val activeSource: BannersSource? = when (sourceStateMachine.currentSource) {
                BannerSource.REAL -> realSource
                BannerSource.HOUSE -> houseSource
                BannerSource.NONE -> null
            }

            val bannerShowingView: View? = activeSource?.view

            if (activeSource != null && bannerShowingView != null) {
                bannerViewHost.displayBanner(bannerShowingView, activeSource.size)
            } else {
                Log.d("BannersController", "bannerVisualStateUpdate:: banner should be showing but no active source, will hide")
                bannerViewHost.hide()
            }
        } else {
            Log.d("BannersController", "bannerVisualStateUpdate:: banner should not be showing, will hide")
            bannerViewHost.hide()
        }
    }

    override fun onSourceChange(newSource: BannerSource) {
        Log.d("BannersController", "onSourceChange:: newSource = $newSource")
        // Destroy old source
        val oldSources: BannersSource? = when (sourceStateMachine.previousSource) {
            BannerSource.REAL -> realSource
            BannerSource.HOUSE -> houseSource
            BannerSource.NONE -> null
        }

        // previousSource was set by the source machine just before this callback, so it names the
        // source being replaced; REAL losing readiness while HOUSE is ready destroys realSource
        // and then calls houseSource.requestBanners(). Leaving NONE destroys nothing.
        oldSources?.destroy()

        // Start new source
        val newSources: BannersSource? = when (newSource) {
            BannerSource.REAL -> realSource
            BannerSource.HOUSE -> houseSource
            BannerSource.NONE -> null
        }

        newSources?.requestBanners()

        // Update view
        updateBannerVisualState()
    }

    private fun loadBannersFromServer(sessionNumber: Long) {
        // Stored before the disabled check, so the session index stays current even when no load
        // happens.
        houseSource.sessionIndex = sessionNumber

        val config = houseSource.configManager.getBannersConfig()

        if (config.houseAdsDisabled) {
            Log.d("HouseBannersSource", "onNewSession:: house ads disabled, skip loading from server")
            return
        }

        Log.d("HouseBannersSource", "loadBannersFromServer::")

        val houseAdsServerDomain = config.houseAdsServerDomain

        // With no domain nothing is loaded; otherwise the load runs on the IO dispatcher, off the
        // calling thread.
        if (houseAdsServerDomain != null) {
            CoroutineScope(Dispatchers.IO).launch {
                LoadBannersFromServer(houseSource, houseAdsServerDomain).load()
            }
        }
    }

}

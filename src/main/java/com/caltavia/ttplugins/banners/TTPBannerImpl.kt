/*
 * Connects the banner feature to Unity, app lifecycle, billing and remote config. The constructor
 * gathers services, fills a shared BannersConfigManager with the "banners" configuration, app id
 * and cache dir, builds a BannersController around it and then tells Unity the banners are ready.
 * Unity calls such as show, hide and requestBannerAction are passed to the controller, while
 * height and ILRD callbacks coming back are relayed to Unity when a messenger exists. Pause and
 * resume are forwarded with the current session number, and no-ads and remote config updates go
 * straight into the config manager, which the controller reads.
 */
package com.caltavia.ttplugins.banners

import android.util.Log
import com.caltavia.ttplugins.banners.control.BannersController
import com.caltavia.ttplugins.banners.control.interfaces.BannerLifecycleAction
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityAction
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityListener
import com.caltavia.ttplugins.banners.interfaces.BannerHeightListener
import com.caltavia.ttplugins.banners.interfaces.BannerIlrdListener
import com.caltavia.ttplugins.banners.unity.BannersUnityNotifier
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Elephant
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

class TTPBannerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject) :
    AppLifeCycleOptionalListener(), BannersUnityBridge, Banners, TTPNoAdsItemPurchased,
    RemoteConfig.Listener, BannerHeightListener, BannerIlrdListener {

    companion object {
        private const val TAG = "TTPBannerImpl"
    }

    private val bannersController: BannersController
    private val unityDelegate: BannersUnityNotifier?
    private var bannersConfigManager = BannersConfigManager()
    private val sessionManager: TTPSessionMgr?

    init {
        // May be null; every lifecycle call then passes session number 0.
        sessionManager = serviceMap.getService(TTPSessionMgr::class.java)
        Log.d(TAG, "init::")
        serviceMap.getService(TTPAppLifeCycleMgr::class.java)?.register(this)
        val billingService = serviceMap.getService(Billing::class.java)
        // Registers for later purchases and also applies an already owned no-ads item right away,
        // before the internal configs are set.
        billingService?.apply {
            registerNoAdsItemPurchasedListener(this@TTPBannerImpl)
            if (isNoAdsItemPurchased) {
                noAdsPurchased(true)
            }
        }
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
        remoteConfig?.addListener(this)
        // The non-null assertion makes construction throw if no "banners" configuration exists.
        val configuration = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("banners")!!
        bannersConfigManager.setInternalConfigs(configuration, globalConfig)
        val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        val cacheDir = appInfo.cacheDir
        bannersConfigManager.setAppCacheDir(cacheDir)
        val mainActivity = appInfo.activity
        val appId = appInfo.appId
        bannersConfigManager.setAppId(appId)

        // Elephant, the HTTP connector factory and the ad provider are required through non-null
        // assertions; analytics may be null.
        bannersController = BannersController(
            elephant = serviceMap.getService(Elephant::class.java)!!,
            httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory::class.java)!!,
            activity = mainActivity,
            analytics = serviceMap.getService(Analytics::class.java),
            adProvider = serviceMap.getService(TTPAdProvider::class.java)!!,
            configManager = bannersConfigManager
        )
        unityDelegate = serviceMap.getService(TTPUnityMessenger::class.java)
            ?.let { BannersUnityNotifier(it) }
        // The same instance fills both slots, so height and ILRD callbacks from either banner
        // arrive through the same methods.
        bannersController.primaryBanner = this
        bannersController.secondaryBanner = this

        // Sent last, after the controller exists, and only when a Unity messenger was found.
        unityDelegate?.apply {
            unityMessenger.unitySendMessage("OnBannersReady", "")
        }
    }

    override fun hide(): Boolean {
        Log.d(TAG, "hide:: called from unity")
        // Returns whatever the controller reports for the visibility request.
        return bannersController.requestVisibility(BannerVisibilityAction.HIDE)
    }

    override fun show(): Boolean {
        Log.d(TAG, "show:: called from unity")
        return bannersController.requestVisibility(BannerVisibilityAction.SHOW)
    }

    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:: value = $value")
        bannersConfigManager.setNoAdsPurchased(value)
    }

    override fun onHeightChange(height: Int) {
        Log.d(TAG, "onHeightChange:: height = $height")
        // Does nothing when no Unity messenger was found.
        unityDelegate?.sendAdHeight(height)
    }

    /**
     * Reads the current height from the controller's view host rather than a cached value.
     */
    override fun getAdHeight(): Int = bannersController.bannerViewHost.getHeight()

    override fun onIlrd(ilrd: JSONObject?) {
        Log.d(TAG, "onIlrd:: ilrd = $ilrd")
        // A null ILRD payload is sent as "{}", so Unity always receives a JSON object string.
        unityDelegate?.unityMessenger?.unitySendMessage(
            "OnBannersILRD",
            ilrd?.toString() ?: "{}"
        )
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
        bannersController.onLifecycleAction(
            BannerLifecycleAction.PAUSE,
            sessionManager?.sessionNumber ?: 0
        )
    }

    /**
     * Passes a possibly null parameters object on unchanged; the config manager decides how to
     * handle it.
     */
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:: parameters = $parameters")
        bannersConfigManager.newRemoteConfig(parameters)
    }

    override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
        Log.d(TAG, "onResume:: sessionState = $sessionState")
        // RESUME is always sent first; NEW_SESSION follows only for a new session, and both carry
        // the same session number.
        bannersController.onLifecycleAction(
            BannerLifecycleAction.RESUME,
            sessionManager?.sessionNumber ?: 0
        )
        if (TTPSessionMgr.isNewSession(sessionState)) {
            bannersController.onLifecycleAction(
                BannerLifecycleAction.NEW_SESSION,
                sessionManager?.sessionNumber ?: 0
            )
        }
    }

    override fun requestBannerAction(action: Banners.Action, actionSource: String) {
        Log.d(TAG, "requestBannerAction:: action = $action, actionSource = $actionSource")
        bannersController.onEnvironmentAction(action, actionSource)
    }

    /**
     * The version comes from a fixed string passed through the shared parser.
     */
    override fun getServiceVersion(): String = TTPUtils.parseServiceVersion("0.0.0.0.454")
}

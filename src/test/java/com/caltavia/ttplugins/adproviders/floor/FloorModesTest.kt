package com.caltavia.ttplugins.adproviders.floor

import com.applovin.mediation.ads.MaxStandIn
import com.caltavia.ttplugins.Harness.idle
import com.caltavia.ttplugins.Harness.startBackend
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollectorImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.google.firebase.analytics.FirebaseAnalytics
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import java.io.File
import localbackend.LocalBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 39 from Unity's start: remote values served by the local backend pick the mode; the shipped scripts decide. */
@RunWith(RobolectricTestRunner::class)
class FloorModesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var services: TTPServiceManager.ServiceMap
    private lateinit var adProvider: TTPAdProviderImpl
    /**
     * Read through the provider on every use, so it follows the provider built by the latest
     * start.
     */
    private val collector get() = adProvider.getCollector() as AdHistoryCollectorImpl

    private var backend: LocalBackend? = null

    @Before
    fun setUp() {
        MaxStandIn.reset()
    }

    @After
    fun tearDown() {
        // Frees the backend's fixed port for the next test. It is null when the test never started
        // a backend.
        backend?.stop()
    }

    private fun start() {
        services = startServices()
        adProvider = services.getService(TTPAdProvider::class.java) as TTPAdProviderImpl
    }

    /**
     * Interstitial rows of the running session, or an empty array before any row is stored, so
     * waits can poll it from the start.
     */
    private fun rows(): JSONArray {
        val session = services.getService(TTPSessionMgr::class.java).sessionNumber.toString()
        return history(collector, TTPAdType.INTERSTITIALS).optJSONArray(session) ?: JSONArray()
    }

    /**
     * The ad unit key of each row's request, in order. A row whose request is not an object gives
     * null, as the round-closing sentinel row does.
     */
    private fun JSONArray.requests() = (0 until length()).map { getJSONObject(it).opt("request").let { r -> if (r is JSONObject) r.getString("adUnitKey") else null } }

    /** Unity's start, with the remote values (and the algorithm script as a feature file) the local backend serves. */
    private fun startWithRemoteValues(values: Map<String, Any>, script: String) {
        // The files are written before the backend and the services start, so the first remote
        // fetch already finds them.
        serveRemoteConfig(folder.root, values, script)
        backend = startBackend(folder.root)
        start()
    }

    /** The loads of the units these tests name (the rewarded module caches its own unit meanwhile). */
    private fun unitLoads() = MaxStandIn.loadRequests.filter { it.startsWith("inter_") || it.startsWith("dyn_") }

    @Test
    fun floorAdjustedLoadsTheUnitsDecideNamesAndRecordsEachAnswer() {
        MaxStandIn.failAdUnit("inter_high", "no fill")
        MaxStandIn.failAdUnit("inter_mid", "no fill")
        startWithRemoteValues(mapOf(
            "interMode" to "floorAdjusted",
            "adUnitEcpmMapInter" to JSONObject().put("inter_high", 12.0).put("inter_mid", 6.0)
        ), "floorAdjusted")

        // both units fail: decide has nothing left, a sentinel row closes the round
        assertTrue(waitFor(10) { rows().length() == 3 })
        // Units come highest floor first: inter_high at 12, then inter_mid at 6, as in
        // adUnitEcpmMapInter. The sentinel row comes last with no key.
        assertEquals(listOf("inter_high", "inter_mid", null), rows().requests())
        assertEquals(12.0, rows().getJSONObject(0).getJSONObject("request").getDouble("adUnitCPM"), 0.0)
        assertEquals(false, rows().getJSONObject(1).getJSONObject("response").getBoolean("filled"))
        // the script's getAdUnits names inter_low, which adUnitEcpmMapInter lacks
        val mismatch = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.last { it.first == "floorKeyMismatched" }
        assertEquals("inter_low", mismatch.second.getString("mismatchedKeys"))

        // the retry starts again from the top; inter_mid fills this time
        MaxStandIn.failAdUnit("inter_mid", null)
        // Rows 3 and 4 are the retry's inter_high and inter_mid. The wait also needs row 4's
        // response, because a row is stored before its answer arrives.
        assertTrue(waitFor(10) { rows().length() == 5 && !rows().getJSONObject(4).isNull("response") })
        // Four loads, not five: the sentinel row does not come from a load.
        assertEquals(listOf("inter_high", "inter_mid", "inter_high", "inter_mid"), unitLoads())
        val filled = rows().getJSONObject(4).getJSONObject("response")
        assertEquals(true, filled.getBoolean("filled"))
        assertEquals(10.0, filled.getDouble("ecpm"), 1e-9)
    }

    @Test
    fun dynamicLoadsEveryUnitWithTheScriptsFloorsAndShowsTheBestPaying() {
        // Gives dyn_floor_low the best revenue of the loaded ads, so the show below must pick it
        // over dyn_floor_high despite its lower floor.
        MaxStandIn.revenueByAdUnit["dyn_floor_low"] = 0.05
        startWithRemoteValues(mapOf(
            "interMode" to "dynamic"
        ), "dynamic")
        // the units come from the script's getAdUnits, asked before mediation starts
        assertTrue(waitFor(10) { unitLoads().size == 3 })
        idle()
        // Both floored units and the no-floor unit come from the dynamic script. The no-floor unit
        // is held apart as the configuration's second field.
        assertEquals(TTPDynamicModeAdUnitConfiguration(listOf("dyn_floor_high", "dyn_floor_low"), "dyn_no_floor"), adProvider.getInterAdUnitConfig())
        assertEquals(setOf("dyn_no_floor", "dyn_floor_high", "dyn_floor_low"), unitLoads().toSet())
        // the floor units were requested at the floors decide gave; the no-floor unit has no row
        assertTrue(waitFor(10) { rows().length() == 2 })
        val floors = (0 until 2).associate { rows().getJSONObject(it).getJSONObject("request").let { r -> r.getString("adUnitKey") to r.getDouble("adUnitCPM") } }
        assertEquals(mapOf("dyn_floor_high" to 8.0, "dyn_floor_low" to 3.0), floors)

        adProvider.getInterstitialAdsProvider().show("level_end")
        idle()
        assertEquals(listOf("dyn_floor_low"), MaxStandIn.shows.filter { it.startsWith("dyn_") })
    }

    @Test
    fun aBrokenScriptGivesNoDecisionNoFloorAndNoUnits() {
        start()
        val path = File(folder.root, "broken.js").apply {
            // The parameter list of decide is never closed, so the script cannot be parsed.
            writeText("const mode = \"floorAdjusted\";\nfunction decide(params {\n")
        }.absolutePath
        val config = TTPFloorAdjustedConfiguration(path, JSONObject().put("inter_high", 12.0), TTPAdType.INTERSTITIALS)
        // Each answer starts out as a value the callback would not give, so the wait can tell a
        // null answer from no answer at all.
        var decision: JSONObject? = JSONObject()
        adProvider.makeIterator(config).next { decision = it }
        var floor: Double? = -1.0
        adProvider.makeDynamicCoordinator(config).getFloorForAdUnit("dyn_floor_high") { floor = it }
        var units: TTPDynamicModeAdUnitConfiguration? = null
        adProvider.fetchDynamicAdUnits(TTPAdType.INTERSTITIALS, path) { units = it }
        assertTrue(waitFor(10) { decision == null && floor == null && units != null })
        // units is not null: the fetch still answers, with an empty unit list and no no-floor
        // unit.
        assertEquals(TTPDynamicModeAdUnitConfiguration(emptyList(), null), units)
    }
}

package com.caltavia.ttplugins.billing;

import com.caltavia.ttplugins.core.StartTest;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void noAdsChangesOnlyThroughUnityCallPersistsAndTellsListenersOnChange() throws Exception {
        Billing billing = StartTest.startAsUnity().getBilling();
        // nothing at start sets it
        assertFalse(billing.isNoAdsItemPurchased());
        List<Boolean> heard = new ArrayList<>();
        billing.registerNoAdsItemPurchasedListener((TTPNoAdsItemPurchased) heard::add);

        billing.setNoAdsItemPurchased(true);
        billing.setNoAdsItemPurchased(true);
        assertTrue(billing.isNoAdsItemPurchased());
        assertEquals(Arrays.asList(true), heard);

        // persisted: a new start reads it back
        Billing restarted = StartTest.startAsUnity().getBilling();
        assertTrue(restarted.isNoAdsItemPurchased());
        restarted.setNoAdsItemPurchased(false);
        assertFalse(StartTest.startAsUnity().getBilling().isNoAdsItemPurchased());
    }

    @Test
    public void validationParams() throws Exception {
        TTPServiceManager manager = StartTest.startAsUnity();
        Billing billing = manager.getBilling();
        JSONObject params = new JSONObject(billing.getPurchaseValidationParams());
        assertTrue(params.has("googleAdvertisingId"));
        assertTrue(params.getString("customerUserId").length() > 0);
        assertEquals("Appsflyer", params.getString("mmp"));
        assertEquals(manager.getAppsFlyer().getAppsflyerId(), params.getString("appsflyerUserId"));
    }
}

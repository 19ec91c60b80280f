/*
 * Checks the no-ads purchase flag of a billing service started as under Unity: it starts false, a
 * registered listener hears only real changes, and a value that is set is read back by billing
 * services from later starts.
 */
package com.caltavia.ttplugins.billing;

import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void noAdsChangesOnlyThroughUnityCallPersistsAndTellsListenersOnChange() throws Exception {
        Billing billing = startAsUnity().getBilling();
        // nothing at start sets it
        assertFalse(billing.isNoAdsItemPurchased());
        List<Boolean> heard = new ArrayList<>();
        // The cast picks the listener interface for the method reference, and heard collects each
        // value passed to it, so its contents show how many notifications fired.
        billing.registerNoAdsItemPurchasedListener((TTPNoAdsItemPurchased) heard::add);

        billing.setNoAdsItemPurchased(true);
        // Setting the same value a second time must not notify again, which is why heard is
        // expected to hold a single true.
        billing.setNoAdsItemPurchased(true);
        assertTrue(billing.isNoAdsItemPurchased());
        assertEquals(Arrays.asList(true), heard);

        // persisted: a new start reads it back
        Billing restarted = startAsUnity().getBilling();
        assertTrue(restarted.isNoAdsItemPurchased());
        // Clearing the flag on the restarted instance must persist as well, so a third start reads
        // false.
        restarted.setNoAdsItemPurchased(false);
        assertFalse(startAsUnity().getBilling().isNoAdsItemPurchased());
    }
}

/*
 * Maps each TTPInterstitialRvMode ordinal to a case number from 1 to 4 for switch lookups. A
 * constant missing at runtime throws NoSuchFieldError when touched; the error is swallowed, that
 * entry stays 0, and the remaining entries are still filled.
 */
package com.caltavia.ttplugins.rewardedads;

import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

public abstract class RewardedAdsModeMap {
    public static final int[] $SwitchMap$com$caltavia$ttplugins$core$interfaces$TTPInterstitialRvMode;

    static {
        // Sized from the runtime enum, so every ordinal is a valid index.
        int[] modes = new int[TTPInterstitialRvMode.values().length];
        try {
            modes[TTPInterstitialRvMode.TTP_INTER_NORMAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            modes[TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            modes[TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            modes[TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$caltavia$ttplugins$core$interfaces$TTPInterstitialRvMode = modes;
    }
}

/*
 * SHOULD_SHOW maps to case 1 and DECLINED_ALREADY_SHOWING to case 2; any other constant keeps the
 * default 0.
 */
package com.caltavia.ttplugins.popupmgr;

import com.caltavia.ttplugins.core.interfaces.PopupMgr;

// Maps PopupMgr.ShouldShowStatus ordinals to switch case indices
public abstract class ShouldShowStatusSwitchMap {
    public static final int[] $SwitchMap$com$caltavia$ttplugins$core$interfaces$PopupMgr$ShouldShowStatus = new int[PopupMgr.ShouldShowStatus.values().length];

    static {
        // Each entry sits in its own try block, so a constant missing at run time leaves only that
        // slot at 0 and the class still loads.
        try {
            $SwitchMap$com$caltavia$ttplugins$core$interfaces$PopupMgr$ShouldShowStatus[PopupMgr.ShouldShowStatus.SHOULD_SHOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$caltavia$ttplugins$core$interfaces$PopupMgr$ShouldShowStatus[PopupMgr.ShouldShowStatus.DECLINED_ALREADY_SHOWING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}

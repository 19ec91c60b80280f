package com.caltavia.ttplugins.openads;

public final class R {
    private R() {}
}

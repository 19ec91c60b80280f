// Stand-in for Amazon APS SDK com.amazon.device.ads.DTBAdResponse (called members only).
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String slotUUID;

    DTBAdResponse(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{slot=" + slotUUID + "}";
    }
}

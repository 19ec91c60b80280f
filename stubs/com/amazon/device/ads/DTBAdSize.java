// Stand-in for Amazon APS SDK com.amazon.device.ads.DTBAdSize (called members only).
package com.amazon.device.ads;

public class DTBAdSize {
    private final String slotUUID;

    /**
     * Width and height are dropped in this stub; the APS SDK's DTBAdSize keeps them.
     */
    public DTBAdSize(int width, int height, String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID);
        }
    }
}

// Stand-in for Amazon APS SDK com.amazon.device.ads.AdError (called members only).
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{message=" + message + "}";
    }
}

// Stand-in for Firebase Remote Config's CustomSignals (com.google.firebase:firebase-config).
package com.google.firebase.remoteconfig;

/**
 * Builder.put here discards each key-value pair.
 */
public class CustomSignals {
    private CustomSignals() {
    }

    public static class Builder {
        public Builder put(String key, String value) {
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals();
        }
    }
}

// Stand-in for Firebase Remote Config's CustomSignals (com.google.firebase:firebase-config).
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class CustomSignals {
    final Map<String, String> signals;

    private CustomSignals(Builder builder) {
        signals = new HashMap<>(builder.signals);
    }

    public static class Builder {
        private final Map<String, String> signals = new HashMap<>();

        public Builder put(String key, String value) {
            signals.put(key, value);
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals(this);
        }
    }
}

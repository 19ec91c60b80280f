// Stand-in for Amazon APS SDK com.amazon.aps.ads.model.ApsAdNetwork (called members only).
package com.amazon.aps.ads.model;

public enum ApsAdNetwork {
    MAX
}

/*
 * Pairs a list of integer tiers with a map from string keys to lists of DalRate; both are public
 * mutable fields holding the references passed to the constructor.
 */
package com.ixvaza.android.model;

import java.util.List;
import java.util.Map;

public class RateTable {
    public RateTable(List<Integer> tiers, Map<String, List<DalRate>> rateMap) {
        this.tiers = tiers;
        this.rateMap = rateMap;
    }

    public List<Integer> tiers;
    public Map<String, List<DalRate>> rateMap;

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmTiers:   ").append(tiers)
                .append("\nmRateMap: ").append(rateMap)
                .toString();
    }
}

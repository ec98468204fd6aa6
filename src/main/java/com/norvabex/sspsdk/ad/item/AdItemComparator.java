package com.norvabex.sspsdk.ad.item;

import java.util.Comparator;

/**
 * Orders the ads of a slot by ascending order, so the last one has the highest order.
 */
class AdItemComparator implements Comparator<AdItem> {
    AdItemComparator(AdSlotGroup group) {
    }

    @Override
    public int compare(AdItem first, AdItem second) {
        return Integer.compare(first.getOrder(), second.getOrder());
    }
}

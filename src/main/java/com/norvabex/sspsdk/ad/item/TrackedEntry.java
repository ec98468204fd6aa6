/*
 * Plain mutable holder of an id, a label and start and end times as longs, with no behavior.
 */
package com.norvabex.sspsdk.ad.item;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackedEntry {
    public String id;
    public String label;
    public long startMillis;
    public long endMillis;
}

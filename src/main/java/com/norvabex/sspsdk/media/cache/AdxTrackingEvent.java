package com.norvabex.sspsdk.media.cache;

import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.ad.item.TrackedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of creatives to preload, handed to MediaCacheManager.preload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdxTrackingEvent {
    public final List<TrackedEntry> entries = new ArrayList<>();
}

/*
 * Holds one ad event's id, name, ad type and extra data, built through Builder. The setters store
 * values and return the builder for chaining, and build() copies them into a new instance,
 * deriving the name from the ad type when none was given.
 */
package com.norvabex.sspsdk.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.type.AdType;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdEventData {
    /**
     * The constructor overwrites these defaults with the builder's values, so eventId ends up null
     * when setEventId is never called.
     */
    String eventId = "";
    String name = "";
    AdType adType = AdType.UNKNOW;
    Map<String, Object> extras;
    String extra;
    String detail;

    private AdEventData(Builder builder) {
        this.eventId = builder.eventId;
        this.name = builder.name;
        // A null or empty name falls back to the ad type's code, UNKNOW's if setAdType was never
        // called.
        if(TextUtils.isEmpty(this.name)){
            this.name = builder.adType.getTypeCode();
        }
        this.adType = builder.adType;
        this.extras = builder.extras;
        this.extra = builder.extra;
        this.detail = builder.detail;
    }

    public static final class Builder {
        private String eventId;
        private String name;
        private AdType adType = AdType.UNKNOW;
        private Map<String, Object> extras;
        private String extra;
        private String detail;

        public Builder() {
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        /**
         * The map is stored by reference here and again in the constructor, so later changes to it
         * show through the built event.
         */
        public Builder setExtras(@NonNull Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several events.
         */
        public AdEventData build() {
            return new AdEventData(this);
        }
    }
}

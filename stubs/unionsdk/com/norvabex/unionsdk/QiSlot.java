/*
 * Stand-in for the maker's ad-network SDK (com.norvabex.unionsdk), which can't be had: not the
 * real thing. It holds only the members the SDK calls and lets its ad-network path run.
 */
package com.norvabex.unionsdk;

/**
 * What an ad-network load asks for: the network's code id, the bid token the ad server handed
 * out (the item's adm), the ad count, type and orientation.
 */
public class QiSlot {
    final String codeId;
    final String token;
    final int count;
    final int adType;
    final int orientation;
    boolean mute;

    private QiSlot(Builder builder) {
        codeId = builder.codeId;
        token = builder.token;
        count = builder.count;
        adType = builder.adType;
        orientation = builder.orientation;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public static class Builder {
        private String codeId;
        private String token;
        private int count = 1;
        private int adType;
        private int orientation;

        public Builder() {
        }

        public Builder codeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder adType(int adType) {
            this.adType = adType;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public QiSlot build() {
            return new QiSlot(this);
        }
    }
}

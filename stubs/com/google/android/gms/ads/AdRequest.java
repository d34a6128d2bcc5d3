/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: a request that carries
 * nothing, since NativeExpressAdView loads no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

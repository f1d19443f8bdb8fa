// Stand-in for the Google Mobile Ads RequestConfiguration (see MobileAds).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestConfiguration {
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) { this.testDeviceIds = testDeviceIds; }

    public List<String> getTestDeviceIds() { return testDeviceIds; }

    public static class Builder {
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds == null ? Collections.emptyList() : new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(Collections.unmodifiableList(testDeviceIds)); }
    }
}

// Stand-in for Facebook App Invites' AppInviteContent (removed from the Facebook SDK when the service closed in 2018).
package com.facebook.share.model;

public final class AppInviteContent {
    private final String applinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public String getApplinkUrl() { return applinkUrl; }

    public String getPreviewImageUrl() { return previewImageUrl; }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String url) { applinkUrl = url; return this; }

        public Builder setPreviewImageUrl(String url) { previewImageUrl = url; return this; }

        public AppInviteContent build() { return new AppInviteContent(this); }
    }
}

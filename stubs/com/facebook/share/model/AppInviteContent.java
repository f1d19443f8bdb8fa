// Stand-in for Facebook App Invites' AppInviteContent (removed from the Facebook SDK when the service closed in 2018).
package com.facebook.share.model;

public final class AppInviteContent {
    private AppInviteContent() { }

    public static class Builder {
        public Builder setApplinkUrl(String url) { return this; }

        public Builder setPreviewImageUrl(String url) { return this; }

        public AppInviteContent build() { return new AppInviteContent(); }
    }
}

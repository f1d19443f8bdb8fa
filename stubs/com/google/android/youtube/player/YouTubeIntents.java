/*
 * Stand-in for com.google.android.youtube.player.YouTubeIntents of the YouTube Android Player API
 * (YouTubeAndroidPlayerApi.jar, not served by any registry): builds the intent that plays a video
 * in the YouTube app.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
                .setPackage("com.google.android.youtube");
    }
}

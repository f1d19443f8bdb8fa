package app.drm;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaSource;

/** Utility class for helping apply deprecated DRM event callback behaviors. */
public final class DrmDeprecatedHelper {

  /**
   * Ignores all arguments, so calling it has no effect whatever they are.
   */
  @Deprecated
  public static void ignoreEvent(DrmSessionEventListener thiz, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    // Do nothing.
  }
}

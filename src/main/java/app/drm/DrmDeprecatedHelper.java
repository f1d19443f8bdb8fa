package app.drm;

import com.google.android.exoplayer2.drm.i_2;

/** Utility class for helping apply deprecated DRM event callback behaviors. */
public final class DrmDeprecatedHelper {

  /**
   * Ignores all arguments, so calling it has no effect whatever they are.
   */
  @Deprecated
  public static void ignoreEvent(i_2 thiz, int windowIndex, com.google.android.exoplayer2.source.o_2.b_2 mediaPeriodId) {
    // Do nothing.
  }
}

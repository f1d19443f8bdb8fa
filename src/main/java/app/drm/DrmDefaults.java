package app.drm;

import com.google.android.exoplayer2.drm.DrmSessionManager;

/** Utility class for applying default DRM resource management. */
public final class DrmDefaults {

  // Reads the empty session reference when this class is initialized.
  static {
    DrmSessionManager.DrmSessionReference emptyReference = DrmSessionManager.DrmSessionReference.EMPTY;
  }

  /**
   * Calling this has no effect, however many times it runs.
   */
  public static void releaseAll() {
    // Do nothing by default.
  }
}

package app.drm;

import com.google.android.exoplayer2.drm.j_2;

/** Utility class for applying default DRM resource management. */
public final class DrmDefaults {

  // Reads the empty session reference when this class is initialized.
  static {
    j_2.b_2 emptyReference = j_2.b_2.a;
  }

  /**
   * Calling this has no effect, however many times it runs.
   */
  public static void releaseAll() {
    // Do nothing by default.
  }
}

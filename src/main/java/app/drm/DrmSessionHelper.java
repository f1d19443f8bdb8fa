package app.drm;

import com.google.android.exoplayer2.drm.i_2;
import com.google.android.exoplayer2.drm.j_2;
import com.google.android.exoplayer2.w0_2;

/** Utility class with default DRM session behaviors. */
public final class DrmSessionHelper {

  /** Always returns the empty session reference. */
  public static j_2.b_2 getDrmSessionState(
      j_2 drmSession, i_2.a_2 eventDispatcher, w0_2 format) {
    // Ignores all three arguments, so null is accepted and every call returns the same static
    // field.
    return j_2.b_2.a;
  }

  public static void onSessionAcquired(j_2 drmSession) {
    // Do nothing.
  }

  public static void onSessionReleased(j_2 drmSession) {
    // Do nothing.
  }
}

package app.drm;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;

/** Utility class with default DRM session behaviors. */
public final class DrmSessionHelper {

  /** Always returns the empty session reference. */
  public static DrmSessionManager.DrmSessionReference getDrmSessionState(
      DrmSessionManager drmSession, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
    // Ignores all three arguments, so null is accepted and every call returns the same static
    // field.
    return DrmSessionManager.DrmSessionReference.EMPTY;
  }

  public static void onSessionAcquired(DrmSessionManager drmSession) {
    // Do nothing.
  }

  public static void onSessionReleased(DrmSessionManager drmSession) {
    // Do nothing.
  }
}

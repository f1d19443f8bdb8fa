package app.drm;

import com.google.android.exoplayer2.drm.DrmSession;

/**
 * Utility methods for acquiring and releasing {@link DrmSession} references.
 */
public final class DrmSessionUtil {

  /**
   * Updates {@code currentSession} to reference {@code newSession}, releasing/acquiring the
   * session if necessary.
   */
  public static void replaceDrmSession(
      DrmSession currentSession, DrmSession newSession) {
    // Returns early when both are the same reference, including both null, so nothing is called on
    // either.
    if (currentSession == newSession) {
      return;
    }
    if (newSession != null) {
      newSession.acquire(null);
    }
    if (currentSession != null) {
      currentSession.release(null);
    }
  }
}

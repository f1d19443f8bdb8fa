package app.drm;

import jb.o3_2;

/** Utility class for handling a key response. */
public final class DrmKeyResponseHandler {

  /**
   * Does nothing.
   *
   * @param drm The DRM instance.
   * @param response The key response.
   * @param keyRequest The key request.
   */
  public static void onKeyResponse(com.google.android.exoplayer2.drm.n_2 drm, byte[] response, o3_2 keyRequest) {}
}

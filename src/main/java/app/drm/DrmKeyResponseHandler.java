package app.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

/** Utility class for handling a key response. */
public final class DrmKeyResponseHandler {

  /**
   * Does nothing.
   *
   * @param drm The DRM instance.
   * @param response The key response.
   * @param keyRequest The key request.
   */
  public static void onKeyResponse(ExoMediaDrm drm, byte[] response, ExoMediaDrm.KeyRequest keyRequest) {}
}

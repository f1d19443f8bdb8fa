package app.drm;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;

/**
 * A provider of DrmSession instances.
 */
public interface DrmProvider {

  /**
   * Returns the {@link DrmSessionManager} for the given {@link MediaItem}.
   *
   * @param format The {@link MediaItem} from which to obtain the {@link DrmSessionManager}.
   * @return The {@link DrmSessionManager}.
   */
  DrmSessionManager getDrmSession(MediaItem format);

}

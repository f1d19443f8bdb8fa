package app.drm;

import com.google.android.exoplayer2.a1_2;
import com.google.android.exoplayer2.drm.j_2;

/**
 * A provider of DrmSession instances.
 */
public interface DrmProvider {

  /**
   * Returns the {@link j_2} for the given {@link a1_2}.
   *
   * @param format The {@link a1_2} from which to obtain the {@link j_2}.
   * @return The {@link j_2}.
   */
  j_2 getDrmSession(a1_2 format);

}

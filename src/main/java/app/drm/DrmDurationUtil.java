package app.drm;

import android.util.Pair;

import com.google.android.exoplayer2.drm.DrmSession;

import java.util.Map;

/** Utility methods for querying {@link DrmSession} durations. */
public final class DrmDurationUtil {

  /**
   * Returns the remaining license and playback durations read from the session's key status,
   * or {@code null} if the session has no key status.
   */
  public static Pair<Long, Long> getRemainingDurations(DrmSession drmSession) {
    Map<String, String> keyStatus = drmSession.queryKeyStatus();
    // No key status gives null rather than a pair of unset values, so callers must check for null.
    if (keyStatus == null) {
      return null;
    }

    long licenseDuration = parseLongOrUnset(keyStatus, "LicenseDurationRemaining");
    long playbackDuration = parseLongOrUnset(keyStatus, "PlaybackDurationRemaining");
    return Pair.create(licenseDuration, playbackDuration);
  }

  // Returns -9223372036854775807L when the value is missing or not a number.
  private static long parseLongOrUnset(Map<String, String> map, String key) {
    String value;
    // Equals Long.MIN_VALUE + 1. Values such as "12.5" or "9999999999999999999", which overflow a
    // long, fail to parse and also give it.
    long parsed = -9223372036854775807L;
    try {
      if (map != null && (value = map.get(key)) != null) {
        parsed = Long.parseLong(value);
      }
    } catch (NumberFormatException ignored) {
      // Not a number returned.
    }
    return parsed;
  }
}

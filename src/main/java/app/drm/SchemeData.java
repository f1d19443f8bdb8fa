package app.drm;

import java.util.UUID;

import com.google.android.exoplayer2.util.Util;

/**
 * The static flag is computed once at class initialization, using exact, case-sensitive matches.
 */
public final class SchemeData {

  /**
   * The {@link UUID} of the protection scheme.
   */
  public final UUID uuid;

  /**
   * Scheme initialization data.
   */
  public final byte[] data;

  /**
   * Whether secure decryption is required.
   */
  public final boolean requiresSecureDecoder;

  /**
   * Whether the device is an Amazon device of model AFTM or AFTB.
   */
  public static final boolean isAmazonFireTv =
      "Amazon".equals(Util.MANUFACTURER)
          && ("AFTM".equals(Util.MODEL)
              || "AFTB".equals(Util.MODEL));

  /**
   * @param uuid The {@link UUID} of the protection scheme.
   * @param data Scheme initialization data.
   * @param requiresSecureDecoder Whether secure decryption is required.
   */
  public SchemeData(UUID uuid, byte[] data, boolean requiresSecureDecoder) {
    this.uuid = uuid;
    // The array is stored as passed, not copied, so later changes by the caller show through here.
    this.data = data;
    this.requiresSecureDecoder = requiresSecureDecoder;
  }

}

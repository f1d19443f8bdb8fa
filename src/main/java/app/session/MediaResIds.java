package app.session;

/**
 * Id resource ids.
 */
public final class MediaResIds {
  /**
   * This is a compile-time constant, so classes that use it hold the value itself; changing it
   * means recompiling them.
   */
  public static final int sessionIcon = 0x7f0a0375;
}

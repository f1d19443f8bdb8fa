/*
 * Holds two constant integer ids for dimension resources.
 */
package app.res;

/**
 * Dimension resource ids.
 */
public final class DimenIds {
  public static final int cardPadding = 0x7f070057;

  public static final int cardMargin = 0x7f070058;
}

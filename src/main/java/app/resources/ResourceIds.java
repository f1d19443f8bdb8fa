package app.resources;

/**
 * Holds one Android resource identifier as a compile-time constant.
 */
public final class ResourceIds {

    /**
     * Android resource identifier.
     */
    public static final int resourceId = 2131951669;
}

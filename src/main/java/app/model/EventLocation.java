package app.model;

/**
 * There is no constructor, so key starts null and lat and lon start at 0.0.
 */
public class EventLocation {
    public String key;
    public double lat;
    public double lon;
}

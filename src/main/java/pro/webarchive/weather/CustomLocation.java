/*
 * An immutable pair of coordinates.
 */
package pro.webarchive.weather;

public class CustomLocation {

    private double longitude;
    private double latitude;

    /**
     * Longitude comes first, the reverse of the usual latitude, longitude order, so callers must
     * pass the values in this order.
     */
    public CustomLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}

/*
 * One saved address with its coordinates and city, all kept as text with plain accessors.
 */
package app.models;

/**
 * A saved delivery address of the user.
 */
public class SavedAddress {

    private String id;
    private String address;
    /**
     * Latitude and longitude are strings, so map or distance code must parse them; a null or
     * malformed value is not caught here.
     */
    private String latitude;
    private String longitude;
    private String city;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}

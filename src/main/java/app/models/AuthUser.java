/*
 * Holds one location record as plain text values, with a flag and a list of per-area delivery
 * charges. It has no logic beyond getters and setters, so any field never set stays null and the
 * flag stays false.
 */
package app.models;

import java.util.List;

/**
 * The selected warehouse (BaseApplication config). Kept as Gson JSON in the preference "warehouse".
 */
public class AuthUser {

    private String id;
    private String name;
    private String latitude;
    private String longitude;
    /**
     * Kept as text, so comparing an order total against it needs a parse by the caller; a null or
     * non-numeric value is not checked here.
     */
    private String minOrder;
    private String radius;
    private String contact;
    /**
     * A primitive, so a record that never sets it reads as false rather than null.
     */
    private boolean chargeApplicable;
    /**
     * Stored by reference; the getter returns the same list, so changes made through it change
     * this object.
     */
    private List<DeliveryCharge> deliveryCharges;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getMinOrder() {
        return minOrder;
    }

    public void setMinOrder(String minOrder) {
        this.minOrder = minOrder;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isChargeApplicable() {
        return chargeApplicable;
    }

    public void setChargeApplicable(boolean chargeApplicable) {
        this.chargeApplicable = chargeApplicable;
    }

    public List<DeliveryCharge> getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setDeliveryCharges(List<DeliveryCharge> deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }
}

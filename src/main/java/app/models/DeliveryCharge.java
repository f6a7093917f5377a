/*
 * One delivery area record: its id, name, owning warehouse id, charge, local flag and country, all
 * as text with plain accessors.
 */
package app.models;

/**
 * A delivery area (city) with its delivery charge, of a warehouse or of a shop.
 */
public class DeliveryCharge {

    private String id;
    private String name;
    private String warehouseId;
    /**
     * Text, so any total that adds this charge must parse it first.
     */
    private String charge;
    /**
     * A string, not a boolean, so callers compare its text; an unset value is null.
     */
    private String isLocal;
    private String country;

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

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getIsLocal() {
        return isLocal;
    }

    public void setIsLocal(String isLocal) {
        this.isLocal = isLocal;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

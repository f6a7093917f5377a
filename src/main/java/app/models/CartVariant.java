/*
 * One price option of a product, pairing a price with its weight and unit, all held as text, with
 * plain getters and setters only.
 */
package app.models;

/**
 * A weight / price variant of an OrderItem.
 */
public class CartVariant {

    /**
     * The position key is text, not an int, the same type as OrderItem's selectedPriceIndex.
     */
    private String index;
    private String price;
    private String weight;
    private String unit;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}

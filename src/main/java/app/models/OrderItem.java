/*
 * One product line whose fields are all text except prices, a list of CartVariant options. No
 * accessor derives one value from another: price, quantity and totalPrice are stored as given, so
 * keeping totalPrice in step with the others is up to whoever sets them.
 */
package app.models;

import java.util.List;

/**
 * A product line: in the catalogue, in the cart and in a placed order.
 */
public class OrderItem {

    private String id;
    private String name;
    /**
     * price and totalPrice are separate strings; setting quantity or price never updates
     * totalPrice.
     */
    private String price;
    private String categoryId;
    private String subCategoryId;
    private String image;
    private String unit;
    private String weight;
    /**
     * availability is text, and no accessor interprets it.
     */
    private String availability;
    /**
     * Text, so changing the count means parsing it, adjusting it and writing it back through
     * setQuantity; minQty is likewise text.
     */
    private String quantity;
    /**
     * A text key of the same type as CartVariant's index; nothing here checks that it matches an
     * entry of prices.
     */
    private String selectedPriceIndex;
    private String type;
    private String minQty;
    private String sellerId;
    private String totalPrice;
    private String vegNonVeg;
    /**
     * orderItemId and itemId are distinct from id, and none of the three is copied into another.
     */
    private String orderItemId;
    private String itemId;
    /**
     * Returned by reference, so edits made through the getter change this item; null when never
     * set.
     */
    private List<CartVariant> prices;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(String subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getSelectedPriceIndex() {
        return selectedPriceIndex;
    }

    public void setSelectedPriceIndex(String selectedPriceIndex) {
        this.selectedPriceIndex = selectedPriceIndex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMinQty() {
        return minQty;
    }

    public void setMinQty(String minQty) {
        this.minQty = minQty;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getVegNonVeg() {
        return vegNonVeg;
    }

    public void setVegNonVeg(String vegNonVeg) {
        this.vegNonVeg = vegNonVeg;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public List<CartVariant> getPrices() {
        return prices;
    }

    public void setPrices(List<CartVariant> prices) {
        this.prices = prices;
    }
}

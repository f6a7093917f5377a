/*
 * One shop record: identity, image name, an order-accept flag, opening and closing times, and
 * three lists for delivery areas, sub-categories and payment methods. ShopAdapter reads the name,
 * the times, orderAccept and the image to build a row.
 */
package app.models;

import java.util.List;

/**
 * A shop or restaurant of a category. Passed between screens as Gson JSON in the extra "shop".
 */
public class Shop {

    private String id;
    private String name;
    private String categoryId;
    /**
     * A file name, not a full address: ShopAdapter appends it to IMAGE_BASE_URL.
     */
    private String image;
    /**
     * ShopAdapter treats only "1", case ignored, as accepting orders; null or any other text shows
     * the not-available label.
     */
    private String orderAccept;
    /**
     * ShopAdapter shows the two times joined as openTime, " - ", closeTime.
     */
    private String openTime;
    private String closeTime;
    /**
     * The three lists are returned by reference and are null until set.
     */
    private List<DeliveryCharge> deliveryCharges;
    private List<SubCategory> subCategories;
    private List<UpiMethod> paymentMethods;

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

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getOrderAccept() {
        return orderAccept;
    }

    public void setOrderAccept(String orderAccept) {
        this.orderAccept = orderAccept;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public List<DeliveryCharge> getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setDeliveryCharges(List<DeliveryCharge> deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }

    public List<SubCategory> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(List<SubCategory> subCategories) {
        this.subCategories = subCategories;
    }

    public List<UpiMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<UpiMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
}

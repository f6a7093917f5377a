/*
 * One placed order: identifiers, customer and delivery details, money values, payment fields, a
 * status code, an editable flag and its list of item lines. Every value except editable and items
 * is text, so sums and dates must be parsed outside this class. OrderAdapter shows dummyOrderId as
 * the row's number, date as its date and totalPrice after the currency string, and it maps status
 * to a label.
 */
package app.models;

import java.util.List;

/**
 * A placed order. Passed between screens as Gson JSON in the extra "order".
 */
public class Order {

    /**
     * orderId and dummyOrderId are independent fields, and OrderAdapter displays only
     * dummyOrderId.
     */
    private String orderId;
    private String dummyOrderId;
    private String name;
    /**
     * Shown exactly as stored after the currency string, so whatever formatting it carries reaches
     * the screen unchanged.
     */
    private String totalPrice;
    private String mobile;
    private String quantity;
    private String date;
    private String cancelDate;
    private String address;
    private String deliveryDate;
    private String deliveryCharge;
    private String discount;
    private String paymentType;
    private String payTypeName;
    private String cityName;
    private String shopId;
    /**
     * OrderAdapter reads "0" or "1" as confirmed, "2" as delivered and any other text as
     * cancelled; it calls equalsIgnoreCase on this value, so binding a row needs it set.
     */
    private String status;
    /**
     * A primitive, so it defaults to false when never set.
     */
    private boolean editable;
    /**
     * The same OrderItem type serves the catalogue and the cart, so these lines carry every
     * product field, whether set or not.
     */
    private List<OrderItem> items;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDummyOrderId() {
        return dummyOrderId;
    }

    public void setDummyOrderId(String dummyOrderId) {
        this.dummyOrderId = dummyOrderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(String cancelDate) {
        this.cancelDate = cancelDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(String deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPayTypeName() {
        return payTypeName;
    }

    public void setPayTypeName(String payTypeName) {
        this.payTypeName = payTypeName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }
}

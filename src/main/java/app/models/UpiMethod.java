/*
 * One payment option: a display name and an icon plus the payee details upiId and merchantId, all
 * text with plain accessors.
 */
package app.models;

/**
 * A UPI payment app with the payee details.
 */
public class UpiMethod {

    private String id;
    private String name;
    private String icon;
    /**
     * upiId and merchantId are kept apart; nothing here checks either for format or presence.
     */
    private String upiId;
    private String merchantId;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUpiId() {
        return upiId;
    }

    public void setUpiId(String upiId) {
        this.upiId = upiId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}

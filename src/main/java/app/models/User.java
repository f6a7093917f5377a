/*
 * The account record: id, name, type, mobile, image, referral code and a list of SavedAddress
 * entries, with only getters and setters.
 */
package app.models;

import java.util.List;

/**
 * The signed-in customer. Kept as Gson JSON in the preference "user".
 */
public class User {

    private String id;
    private String name;
    private String type;
    private String mobile;
    private String image;
    /**
     * Stored as given; nothing here checks its format or presence.
     */
    private String referralCode;
    /**
     * Returned by reference and null until set, so a caller adding an address must handle the null
     * case or set a new list.
     */
    private List<SavedAddress> addresses;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public List<SavedAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<SavedAddress> addresses) {
        this.addresses = addresses;
    }
}

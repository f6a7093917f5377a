/*
 * One home tile record with an id, a name, an image name and three text flags, with plain
 * accessors only.
 */
package app.models;

/**
 * A category tile of the home screen.
 */
public class ImageItem {

    private String id;
    private String name;
    private String image;
    /**
     * status, payOnline and separateOrder are strings rather than booleans, so their meaning rests
     * on the text the caller compares against, and unset values are null.
     */
    private String status;
    private String payOnline;
    private String separateOrder;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayOnline() {
        return payOnline;
    }

    public void setPayOnline(String payOnline) {
        this.payOnline = payOnline;
    }

    public String getSeparateOrder() {
        return separateOrder;
    }

    public void setSeparateOrder(String separateOrder) {
        this.separateOrder = separateOrder;
    }
}

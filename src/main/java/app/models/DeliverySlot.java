/*
 * A time window with an id and a type; every field is text, and unset fields are null.
 */
package app.models;

/**
 * A delivery time slot.
 */
public class DeliverySlot {

    private String id;
    /**
     * Start and end are separate strings; nothing here checks that start comes before end.
     */
    private String startTime;
    private String endTime;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

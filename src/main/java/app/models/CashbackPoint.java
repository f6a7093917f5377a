package app.models;

/**
 * A cashback points entry of the home screen.
 */
public class CashbackPoint {

    private String points;
    private String type;

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds one message record as text fields with no logic: a general title and message, the
 * titleEn/titleHi and msgEn/msgHi pairs, a timestamp and an icon type.
 */
package app.models;

/**
 * A received push notification. The list is kept as Gson JSON in the preference "allsavednoti".
 */
public class Coupon {

    private String title;
    private String message;
    /**
     * Set independently of title and message; nothing here fills one from the other, so a reader
     * choosing between them must handle any that are null.
     */
    private String titleEn;
    private String titleHi;
    private String msgEn;
    private String msgHi;
    /**
     * Kept as text; any ordering or date parsing happens outside this class.
     */
    private String timestamp;
    private String typeIcon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleHi() {
        return titleHi;
    }

    public void setTitleHi(String titleHi) {
        this.titleHi = titleHi;
    }

    public String getMsgEn() {
        return msgEn;
    }

    public void setMsgEn(String msgEn) {
        this.msgEn = msgEn;
    }

    public String getMsgHi() {
        return msgHi;
    }

    public void setMsgHi(String msgHi) {
        this.msgHi = msgHi;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public void setTypeIcon(String typeIcon) {
        this.typeIcon = typeIcon;
    }
}

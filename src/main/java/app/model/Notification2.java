package app.model;

/**
 * One notification of the inbox. readStatus "1" means read. The image and link fields start
 * empty and are set after construction when the server sends them.
 */
public class Notification2 {
    public String id, title, message, datetime, readStatus;
    public String imageUrl = "", hypertextUrl = "", hypertext = "";

    public Notification2(String id, String title, String message, String datetime, String readStatus) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.datetime = datetime;
        this.readStatus = readStatus;
    }
}

/*
 * Holds one link entry: its type, title, url and tag as strings plus a JSONObject payload, all set
 * by the constructor and publicly mutable.
 */
package app.model;

import org.json.JSONObject;

public class LinkItem {

    public String title;
    public String url;
    public String type;
    public String tag;

    public JSONObject payload;

    public LinkItem(String type, String title, String url, String tag, JSONObject payload) {
        this.type = type;
        this.title = title;
        this.url = url;
        this.tag = tag;
        this.payload = payload;
    }
}

package app.model;

/**
 * One watch list or list category: its id, its group ("1" watch lists, "2" and "3" the two
 * category lists) and the name shown for it.
 */
public class ItemEntry {
    public String id;
    public String group;
    public String label;

    public ItemEntry(String id, String group, String label) {
        this.id = id;
        this.group = group;
        this.label = label;
    }
}

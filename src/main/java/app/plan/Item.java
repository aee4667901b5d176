package app.plan;

import model.BookLocator;

/**
 * A line of a day of a reading plan, usually a passage to read. The user
 * checks it when read; it is active while the user reads it from the plan
 * and skipped when the user chose not to read it.
 */
public class Item {

    private ItemType type = ItemType.REFERENCE;
    private BookLocator entry;
    private boolean checked;
    private boolean active;
    private boolean skipped;

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    // The passage to read
    public BookLocator getReference() {
        return entry;
    }

    public void setEntry(BookLocator entry) {
        this.entry = entry;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSkipped() {
        return skipped;
    }

}

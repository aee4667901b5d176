package app.plan;

import model.BookLocator;

import settings.Flags;

/**
 * A line of a day of a reading plan, usually a passage to read. The user
 * checks it when read; it is active while the user reads it from the plan
 * and skipped when the user chose not to read it. A heading has nothing to
 * read: it counts as read. An item with a condition (an app feature) is
 * only for apps that have it.
 */
public class Item {

    /**
     * An item is a passage unless set otherwise
     */
    private ItemType type = ItemType.REFERENCE;
    private BookLocator reference;
    private final Flags label = new Flags();
    private String condition;
    /**
     * True unless set otherwise, so an item without a condition counts as met
     */
    private boolean conditionMet = true;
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
        return reference;
    }

    public void setReference(BookLocator reference) {
        this.reference = reference;
    }

    // The text shown for the item, by language
    public Flags getLabel() {
        return label;
    }

    /**
     * A null condition means the item is for every app
     */
    public boolean hasCondition() {
        return condition != null;
    }

    public String getCondition() {
        return condition;
    }

    public void setConditionMet(boolean conditionMet) {
        this.conditionMet = conditionMet;
    }

    public boolean isChecked() {
        // A heading counts as read whatever was set, so it is never left to read
        return checked || type == ItemType.HEADING;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSkipped() {
        return skipped;
    }

}

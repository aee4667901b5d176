/*
 * Serializable model for a message dialog: title, message, a list of item strings, a set of
 * DialogAction flags, an alignment and an optional item callback. A new instance starts with no
 * flags, no items and Alignment.NONE. Because the callback field is transient, hasCallback returns
 * false on a copy restored from saved state until setCallback is called again.
 */
package app.ui2;

import app.dialog.Alignment;
import app.dialog.DialogAction;

import util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

// Kept in the dialog's saved state when the system makes the dialog again, without its callback
public class DialogMessage implements Serializable {
    private final List items;
    private EnumSet flags;
    private transient ItemCallback callback;
    private Alignment alignment;
    private String title;
    private String message;


    public DialogMessage(String title, String message) {
        this.message = message;
        this.title = title;
        // Starts with an empty flag set; enableYesNo or setFlags replace it.
        flags = EnumSet.noneOf(DialogAction.class);
        items = new ArrayList();
        alignment = Alignment.NONE;
    }

    public void addItem(String item) {
        items.add(item);
    }

    public EnumSet getFlags() {
        return flags;
    }

    public List getItems() {
        return items;
    }

    public ItemCallback getCallback() {
        return callback;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    /**
     * Title and message checks both delegate to StringUtils.isNotEmpty.
     */
    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public boolean hasMessage() {
        return StringUtils.isNotEmpty(message);
    }

    /**
     * Keeps a reference to the given set itself, so later changes made through that set show up
     * here.
     */
    public void setFlags(EnumSet flags) {
        this.flags = flags;
    }

    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Replaces any earlier flags with exactly YES and NO rather than adding to them.
     */
    public void enableYesNo() {
        setFlags(EnumSet.of(DialogAction.YES, DialogAction.NO));
    }

    public String getMessage() {
        return message;
    }

}

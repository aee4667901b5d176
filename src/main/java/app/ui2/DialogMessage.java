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
    private String value;
    private String key;


    public DialogMessage(String value, String key) {
        this.key = key;
        this.value = value;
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

    public String getValue() {
        return value;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    public boolean hasValue() {
        return StringUtils.isNotEmpty(value);
    }

    public boolean hasKey() {
        return StringUtils.isNotEmpty(key);
    }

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

    public void enableYesNo() {
        setFlags(EnumSet.of(DialogAction.YES, DialogAction.NO));
    }

    public String getKey() {
        return key;
    }

}

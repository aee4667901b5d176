/*
 * Describes one option group as a key, a label, a color and an item list. SliderPopupBase draws
 * the label as a font name and looks up the color as a theme key.
 */
package ui.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体选择项目
 */
public class OptionGroup {

    private String key;

    private String color;

    private String label;

    private List items;

    public OptionGroup(){
        // The list starts empty, so getItems is not null until setItems replaces it.
        this.items = new ArrayList();
    }

    public List getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setColor(String color) {
        this.color = color;
    }
}

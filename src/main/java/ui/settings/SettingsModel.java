/*
 * Holds what the slider popup should show. SliderPopupBase.buildView reads this model and draws,
 * in order, the first slider, the second slider, one row per section, one row per item, and then
 * the theme row. The gravity value decides which screen edge the popup is placed on. The two
 * slider flags turn each slider row on or off.
 */
package ui.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * app设置模块
 */
public class SettingsModel {

    /**
     * A value of 1 places the popup on the left; any other value places it on the right.
     */
    private int gravity;

    private boolean firstSlider;

    private boolean secondSlider;

    /**
     * Holds OptionGroup entries created by addSection; each entry becomes an option row.
     */
    private final List sections;

    public SettingsModel(){
        this.gravity = 0;
        // By default only the first slider, for letter spacing, is shown.
        this.firstSlider = true;
        this.secondSlider = false;
        this.sections = new ArrayList();
    }

    private final List<SettingItem> items = new ArrayList();

    public List<SettingItem> getItems(){
        return this.items;
    }

    public List getSections(){
        return this.sections;
    }

    public int getGravity() {
        return gravity;
    }

    public boolean hasSections(){
        return !this.getSections().isEmpty();
    }

    public boolean hasFirstSlider(){
        return this.firstSlider;
    }

    public boolean hasSecondSlider(){ return this.secondSlider; }

    public void setFirstSlider(boolean firstSlider) {
        this.firstSlider = firstSlider;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setSecondSlider(boolean secondSlider) {
        this.secondSlider = secondSlider;
    }

    /**
     * Wraps the given values in a new OptionGroup and appends it, so sections are drawn in the
     * order they are added.
     */
    public void addSection(String key, String label, List items, String color) {
        OptionGroup option = new OptionGroup();
        option.setKey(key);
        option.setItems(items);
        option.setLabel(label);
        option.setColor(color);
        this.getSections().add(option);
    }

    public void addItem(SettingItem item) {
        this.items.add(item);
    }

}

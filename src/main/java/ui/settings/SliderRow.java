package ui.settings;

import android.widget.TextView;

import app.ui.CustomSeekBar;

/**
 * Pairs a slider with the label showing its value, so createSliderRow can return both. Both fields
 * are null until their setters are called.
 */
public class SliderRow {

    private CustomSeekBar slider;

    private TextView valueText;

    public SliderRow(){

    }

    public CustomSeekBar getSlider() {
        return slider;
    }

    public TextView getValueText() {
        return valueText;
    }

    public void setSlider(CustomSeekBar slider) {
        this.slider = slider;
    }

    public void setValueText(TextView valueText) {
        this.valueText = valueText;
    }
}

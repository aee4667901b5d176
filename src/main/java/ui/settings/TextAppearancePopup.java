package ui.settings;

import app.base.BaseDrawerActivity;
import app.base.LayoutIds;

import config.AppConfig;

import java.util.ArrayList;

// The text-appearance popup over the chapter page: letter and line spacing, the text's font and the colour themes
public class TextAppearancePopup extends SliderPopupBase {

    // The key of the font's row and the title of its list, which the font chosen is kept under
    public static final String TEXT_FONT = "text-font";

    public TextAppearancePopup(BaseDrawerActivity context, AppConfig config) {
        super(context, config);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.popupTextAppearance;
    }

    // Shows both sliders at the reader's spacing and a row with the font the reader chose (else the book's font) in the
    // theme's text colour; the row's list has all the app's fonts
    public void show(String bookFont) {
        SettingsModel model = new SettingsModel();
        model.setSecondSlider(true);
        model.addSection(TEXT_FONT, getConfig().getPreferences().getString(TEXT_FONT, bookFont), new ArrayList(), "TextColor");
        setCurrentValue(getConfig().getLetterSpacing());
        buildView(model);
    }
}

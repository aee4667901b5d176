package ui.settings;

import app.base.BaseDrawerActivity;
import app.base.LayoutIds;
import app.prefs.Preferences;

import config.AppConfig;

import java.util.ArrayList;

// The text-appearance popup over the chapter page: letter and line spacing, the text's font and the colour themes
public class TextAppearancePopup extends SliderPopupBase {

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
        model.addSection(Preferences.TEXT_FONT, getConfig().getPreferences().getTextFont(bookFont), new ArrayList(), "TextColor");
        setCurrentValue(getConfig().getLetterSpacing());
        buildView(model);
    }
}

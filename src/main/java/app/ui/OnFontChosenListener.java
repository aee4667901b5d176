package app.ui;

import data.Setting;

public interface OnFontChosenListener
{
    public void onFontChosen(Setting fontColorPair);
}

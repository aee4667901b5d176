/*
 * Declares one callback that receives the chosen Setting from its caller.
 */
package app.ui;

import app.settings.Setting;

public interface OnFontChosenListener
{
    public void onSettingChosen(Setting setting);
}

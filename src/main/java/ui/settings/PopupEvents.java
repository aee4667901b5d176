/*
 * Declares a static hook that takes a settings listener and a SettingItem.
 */
package ui.settings;

public abstract class PopupEvents {

    public static void dispatchItem(SliderPopupBase.SettingsListener listener, SettingItem entry) {
    }
}

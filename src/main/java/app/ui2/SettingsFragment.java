package app.ui2;

// The settings page (tab 3): the app definition's settings, each changed in place or through its dialog
public class SettingsFragment extends SettingsBaseFragment {
}

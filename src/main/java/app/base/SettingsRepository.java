package app.base;

// The reader's settings as the settings page shows and saves them; the app holds one
public class SettingsRepository {
}

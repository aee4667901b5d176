package app.theme;

import config.AppState;

// What the pages and dialogs are drawn with: the app definition's style values in the theme's colours
public class ThemeModel {

    private final AppState state;
    private final Config config;

    public ThemeModel(AppState state) {
        this.state = state;
        config = new Config(!"false".equals(state.getProperties().get("dialog-scripts")));
    }

    // A property of a style, with a theme colour's name replaced by the colour; null when not set
    public String getStyleValue(String selector, String property) {
        return state.getTheme().resolve(state.getStyleValue(selector, property));
    }

    public Config getConfig() {
        return config;
    }

    // How the theme's parts work
    public static class Config {
        private final DialogConfig dialogConfig;

        Config(boolean dialogScripts) {
            dialogConfig = new DialogConfig(dialogScripts);
        }

        public DialogConfig getDialogConfig() {
            return dialogConfig;
        }
    }

    // Whether a dialog's page is changed by its scripts (a checkbox ticked in place); on unless the feature "dialog-scripts" is off
    public static class DialogConfig {
        private final boolean enabled;

        DialogConfig(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}

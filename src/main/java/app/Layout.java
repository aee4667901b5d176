package app;

import common.Settings;

// How the app lays out its collections in one layout mode
public class Layout {

    private final LayoutCollections collections = new LayoutCollections();
    private final Settings features = new Settings();
    private boolean enabled;

    public LayoutCollections getCollections() {
        return collections;
    }

    public Settings getFeatures() {
        return features;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package app;

// Whether the app sends its events (such as a share) to the analytics service
public class AnalyticsSettings {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

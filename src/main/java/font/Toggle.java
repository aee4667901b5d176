/*
 * Holds one mutable on/off flag, which stays off until setEnabled(true) is called.
 */
package font;

public class Toggle {
    private boolean enabled = false;

    public boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}

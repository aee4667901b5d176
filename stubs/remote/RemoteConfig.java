package remote;

import java.util.Map;

/**
 * Stands in for the remote config service (such as Firebase Remote Config), whose values are set on the service
 * and fall back to the defaults the app gives. There is no service here: each value is the app's default.
 */
public class RemoteConfig {

    private final Map<String, String> defaults;

    public RemoteConfig(Map<String, String> defaults) {
        this.defaults = defaults;
    }

    // The value of the key, or "" when it has none
    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }
}

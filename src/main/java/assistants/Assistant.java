/*
 * Holds an assistant's configuration: collections (features, heading and footer texts, tasks,
 * providers) that callers fill through the getters, and flags and a role set through setters. The
 * collections are created once and never replaced, so references returned by the getters stay
 * valid.
 */
package assistants;

import common.Settings;
import common.TextMap;

import util.StringUtils;

// The app's AI assistant: its role, the texts around its answers, its tasks and the services it can use
public class Assistant {

    private final Settings features = new Settings();
    private final TextMap heading = new TextMap();
    private final TextMap footer = new TextMap();
    private final Tasks tasks = new Tasks();
    private final Providers providers = new Providers();
    /**
     * Off until setEnabled(true) is called.
     */
    private boolean enabled;
    private String role;
    private boolean defaultRole = true;

    public Settings getFeatures() {
        return features;
    }

    public TextMap getHeading() {
        return heading;
    }

    public TextMap getFooter() {
        return footer;
    }

    public Tasks getTasks() {
        return tasks;
    }

    public Providers getProviders() {
        return providers;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A null role and an empty role both count as no role.
     */
    public boolean hasRole() {
        return StringUtils.isNotEmpty(role);
    }

    public String getRole() {
        return role;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setDefaultRole(boolean defaultRole) {
        this.defaultRole = defaultRole;
    }
}

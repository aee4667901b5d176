// Stand-in for the maker's AI library: the settings of one AI service (no service is called here).
package org.sil.app.lib.common.ai;

import common.Settings;

public class AIProvider {

    private final AIProviderService service;
    private final Settings features = new Settings();
    private boolean enabled = true;
    private String apiKey;
    private String customBaseUrl;
    private String model;

    public AIProvider(AIProviderService service) {
        this.service = service;
    }

    public Settings getFeatures() {
        return features;
    }

    public String getModel() {
        return model;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setCustomBaseUrl(String customBaseUrl) {
        this.customBaseUrl = customBaseUrl;
    }

    public void setModel(String model) {
        this.model = model;
    }
}

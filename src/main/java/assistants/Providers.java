/*
 * Lists the AI providers an assistant can use, each wrapping one service.
 */
package assistants;

import java.util.ArrayList;

import org.sil.app.lib.common.ai.AIProvider;
import org.sil.app.lib.common.ai.AIProviderService;

// The AI services an assistant can use
public class Providers extends ArrayList<AIProvider> {

    /**
     * Wraps the service in a new provider, appends it and returns it for further setup.
     */
    public AIProvider add(AIProviderService service) {
        AIProvider provider = new AIProvider(service);
        add(provider);
        return provider;
    }
}

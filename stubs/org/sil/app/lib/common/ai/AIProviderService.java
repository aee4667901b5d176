// Stand-in for the maker's AI library: the AI services an assistant can use.
package org.sil.app.lib.common.ai;

import util.EnumUtils;

public enum AIProviderService {
    OPENAI,
    ANTHROPIC,
    GEMINI,
    CUSTOM;

    public static AIProviderService fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}

package common;

import java.util.function.Function;

// An item list with features that apply to all its items
public class FeatureList<T> extends ItemList<T> {

    private final Settings features = new Settings();

    public FeatureList(Function<String, T> factory) {
        super(factory);
    }

    public Settings getFeatures() {
        return features;
    }
}

package resources;

import common.FeatureList;

// The resource collections of the app, found by id
public class ResourceCollections extends FeatureList<ResourceCollection> {

    public static final String SHOW_HYPHEN = "resource-show-hyphen";

    public ResourceCollections() {
        super(ResourceCollection::new);
    }

    public ResourceCollection find(String id) {
        for (ResourceCollection collection : this) {
            if (collection.getId().equals(id)) {
                return collection;
            }
        }
        return null;
    }

    // Whether a hyphen separates the collection's title from its text: the collection's own feature, else the one of all collections
    public boolean showHyphen(ResourceCollection collection) {
        if (collection != null && collection.getFeatures().hasSetting(SHOW_HYPHEN)) {
            return collection.getFeatures().getBoolean(SHOW_HYPHEN);
        }
        return getFeatures().getBoolean(SHOW_HYPHEN);
    }
}

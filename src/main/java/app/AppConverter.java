package app;

import config.CollectionType;

// Turns an app definition into one for another kind of app
public class AppConverter {

    public static void convert(AppDefinition definition, CollectionType type) {
        definition.setAppType(type);
    }
}

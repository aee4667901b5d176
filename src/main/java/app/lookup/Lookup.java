package app.lookup;

import cache.LoadSource;

public class Lookup implements Callback2 {

    private static final LookupFactory FACTORY = new DefaultLookupFactory();
    static final Lookup INSTANCE = new Lookup();

    public static LookupFactory getFactory() {
        return FACTORY;
    }

    public static class DefaultLookupFactory implements LookupFactory {

        @Override
        public Callback2 lookup(LoadSource signature, boolean attachBackgroundCallback) {
            return INSTANCE;
        }
    }
}

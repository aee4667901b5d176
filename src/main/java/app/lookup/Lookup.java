/*
 * Supplies a shared factory whose lookup ignores its source and callback flag and returns the one
 * static Lookup instance every time.
 */
package app.lookup;

import cache.LoadSource;

public class Lookup implements LookupTransition {

    private static final LookupFactory FACTORY = new DefaultLookupFactory();
    static final Lookup INSTANCE = new Lookup();

    public static LookupFactory getFactory() {
        return FACTORY;
    }

    public static class DefaultLookupFactory implements LookupFactory {

        @Override
        public LookupTransition lookup(LoadSource source, boolean attachBackgroundCallback) {
            return INSTANCE;
        }
    }
}

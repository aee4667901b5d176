package app.lookup;

import cache.LoadSource;

public interface LookupFactory {
    Callback2 lookup(LoadSource signature, boolean attachBackgroundCallback);
}

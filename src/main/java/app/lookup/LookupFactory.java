/*
 * Maps a load source and a background-callback flag to a LookupTransition.
 */
package app.lookup;

import cache.LoadSource;

public interface LookupFactory {
    LookupTransition lookup(LoadSource source, boolean attachBackgroundCallback);
}

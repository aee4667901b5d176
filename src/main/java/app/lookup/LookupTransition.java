package app.lookup;

import transition.Transition;

/** The transition a {@link LookupFactory} hands out for a load. */
public interface LookupTransition extends Transition {
}

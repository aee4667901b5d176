// Stand-in for the image-loading library's transition type: its callers only pass it on.
package transition;

/** How a loaded resource is shown when it replaces the one before. */
public interface Transition {
}

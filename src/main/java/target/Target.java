package target;

import android.graphics.drawable.Drawable;

import lifecycle.LifecycleListener;
import request.Request;
import transition.Transition;

/**
 * Destination for a load: it receives placeholders, errors and the final resource, and reports its
 * size.
 */
public interface Target extends LifecycleListener {

    void onLoadStarted(Drawable placeholder);

    void onLoadFailed(Drawable errorDrawable);

    /**
     * Receives the loaded resource together with the transition to apply when showing it.
     */
    void onResourceReady(Object resource, Transition transition);

    void onLoadPlaceholder(Drawable placeholder);

    /**
     * Reports the size of this target to the given callback.
     *
     * @param cb The callback that receives the size.
     */
    void getSize(SizeCallback cb);

    /**
     * @param cb The callback to remove.
     */
    void removeSizeCallback(SizeCallback cb);

    /**
     * Returns the current {@link Request} object associated with this
     * {@link Target} or null if none has been set.
     */
    Request getRequest();

    /**
     * Sets the {@link Request} object for this {@link Target}.
     */
    void setRequest(Request request);
}

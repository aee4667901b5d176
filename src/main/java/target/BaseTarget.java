/*
 * Base Target that keeps its Request and reports a fixed size chosen at construction; the load and
 * lifecycle callbacks it implements do nothing unless overridden.
 */
package target;

import util.Util;

import android.graphics.drawable.Drawable;

import request.Request;

public abstract class BaseTarget implements Target {

    private final int overrideWidth;
    private final int overrideHeight;
    private Request request;

    public BaseTarget() {
        // Integer.MIN_VALUE for both must pass Util.isValidDimensions, or this constructor throws.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public BaseTarget(int width, int height) {

        // Rejects invalid sizes with IllegalArgumentException before any field is set; the message
        // requires both above 0 or Target#SIZE_ORIGINAL.
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException(
                "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given" +
                    " width: " + width + " and height: " + height
            );
        }

        overrideWidth = width;
        overrideHeight = height;
    }

    @Override
    public final Request getRequest() {
        return request;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public final void getSize(SizeCallback cb) {
        // Answers at once on the caller's thread, so no callback is held and removeSizeCallback
        // has nothing to remove.
        cb.onSizeReady(overrideWidth, overrideHeight);
    }

    @Override
    public final void removeSizeCallback(SizeCallback cb) {
    }
}

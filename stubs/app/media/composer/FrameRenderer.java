// Stand-in for the app's EGL frame renderer (OpenGL ES drawing into the video encoder's input Surface), which
// can't run here: it draws each picture, scaled to the frame, on the Surface's canvas instead, and refuses a
// missing Surface (none here) with IllegalStateException, so that MediaComposer falls back to its buffer pass.
package app.media.composer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

public class FrameRenderer {

    private final Surface surface;
    private final Rect frame;
    private Canvas canvas;

    public FrameRenderer(Surface surface, int width, int height) {
        if (surface == null) {
            throw new IllegalStateException("No input surface to draw on");
        }
        this.surface = surface;
        this.frame = new Rect(0, 0, width, height);
    }

    public void drawBitmap(Bitmap bitmap) {
        canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, frame, null);
    }

    // A canvas frame can't carry its own time: the encoder stamps it when it is posted
    public void setPresentationTime(long nanoseconds) {
    }

    public void swapBuffers() {
        surface.unlockCanvasAndPost(canvas);
    }

    public void release() {
        surface.release();
    }
}

// Stand-in for the image-loading library's lifecycle listener.
package lifecycle;

/** Told when the activity or fragment it follows starts, stops or is destroyed. */
public interface LifecycleListener {
    void onStart();

    void onStop();

    void onDestroy();
}

package app.base;

// The system bars' side and bottom insets, as the pages last took them, for the app's other views to keep clear of
public class InsetsHandler {

    private int left;
    private int right;
    private int bottom;

    public void applyInsets(int left, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }
}

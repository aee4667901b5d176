/*
 * Callback given an ObservableScrollView with its new and previous left and top offsets.
 */
package app.ui;

public interface ScrollListener {

	void onScrollChanged(ObservableScrollView scrollView, int left, int top, int oldleft, int oldtop);

}

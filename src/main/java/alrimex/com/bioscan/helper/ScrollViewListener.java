/*
 * Callback through which an ObservableScrollView reports its new and previous scroll offsets.
 */
package alrimex.com.bioscan.helper;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}

package ie.valvovo.mobile;

// Told by ObservableHScrollView whenever it scrolls
public interface HScrollViewListener {
    void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldx, int oldy);
}

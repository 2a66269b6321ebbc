package unnamed;

/**
 * Tells the pages of a reader that an annotation changed on another page (a multi-page annotation is
 * drawn on each of its pages). AnnotationPanelController.getObserverHub() holds the shared one.
 */
public interface AnnotationObserver {

    /** currentPage: the page (0-based) where the change was made. */
    void notifyChanged(AnnotationEntry annotation, int currentPage);

    void addListener(ObserverListener listener);

    void removeListener(ObserverListener listener);

    interface ObserverListener {

        void onAnnotationChanged(AnnotationEntry annotation, int currentPage);
    }
}

package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the annotations, bookmarks and drawn items of the panel's page in the background, then hands
 * them to the panel on the main thread and shows it. A cancelled task hands over nothing.
 */
public class AnnotationLoadTask {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final AnnotationPanelController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Future<?> future;

    public AnnotationLoadTask(AnnotationPanelController controller) {
        this.controller = controller;
    }

    /** Reads the version (the controller's version id) and the page (the page fragment's current page). */
    public void execute() {
        final long versionId = controller.versionId;
        final int page = controller.getPdfFragment().getCurrentPage();
        future = executor.submit(() -> {
            List<AnnotationEntry> annotations = AnnotationRepository.getPageAnnotations(versionId, page);
            List<AnnotationRank> drawings = AnnotationRepository.getDrawings(versionId, page);
            mainHandler.post(() -> {
                if (cancelled) {
                    return;
                }
                controller.getAnnotations().clear();
                controller.getAnnotations().addAll(annotations);
                controller.getSortedItems().clear();
                controller.addAllSorted(drawings);
                controller.showPanel();
            });
        });
    }

    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        return future == null || future.cancel(mayInterrupt);
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

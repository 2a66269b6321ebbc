package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App.getTaskStore(): the download jobs, one per version, run page by page on a single worker
 * thread (so one job is IN_PROGRESS and the others QUEUED), and the sync jobs of the reader
 * connection and the annotations. Observers are called on the main looper.
 */
public class TaskStore {

    private final Context context;
    private final DocumentStore store;
    private final AnnotationSync annotationSync;
    private final ReaderConnection readerConnection;

    /**
     * One worker thread means only one version downloads at a time and jobs run in the order they
     * were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Media fetches run on their own thread so they do not wait behind page downloads.
     */
    private final ExecutorService mediaExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The map is guarded by its own monitor; each job's state and flags are guarded by the job's
     * monitor. Entries are never removed here, so a version always gets the same job object to
     * lock on.
     */
    private final Map<Long, DownloadEvent> jobs = new HashMap<>();
    private final List<Observable<DownloadEvent>> observers = new CopyOnWriteArrayList<>();

    public TaskStore(Context context, DocumentStore store, AnnotationSync annotationSync, ReaderConnection readerConnection) {
        this.context = context;
        this.store = store;
        this.annotationSync = annotationSync;
        this.readerConnection = readerConnection;
    }

    public AnnotationSync getAnnotationSync() {
        return annotationSync;
    }

    public ReaderConnection getReaderConnection() {
        return readerConnection;
    }

    /**
     * The job of a version; a version never queued gets a NOT_RUNNING job.
     */
    public DownloadEvent getDownloadJob(long versionId) {
        synchronized (jobs) {
            DownloadEvent job = jobs.get(versionId);
            if (job == null) {
                job = new DownloadEvent(versionId);
                jobs.put(versionId, job);
            }
            return job;
        }
    }

    public void addDownloadObserver(Observable<DownloadEvent> observer) {
        observers.add(observer);
    }

    public void removeDownloadObserver(Observable<DownloadEvent> observer) {
        observers.remove(observer);
    }

    /**
     * Queues the version: an owned version with all its pages, any other with its trial pages.
     * Pages already on disk are kept, so a paused or failed download continues where it stopped.
     * A job still queued or running just keeps going.
     */
    public void download(long versionId) {
        DownloadEvent job = getDownloadJob(versionId);
        synchronized (job) {
            // For a job queued or running, clearing the flags undoes a pause or cancel that the
            // worker has not acted on yet.
            if (job.getState() != DownloadEvent.DownloadState.NOT_RUNNING) {
                // A running job asked to stop keeps going instead.
                job.stopRequested = false;
                job.discard = false;
                return;
            }
            job.setState(DownloadEvent.DownloadState.QUEUED);
            Version version = store.getVersion(versionId);
            // The version is flagged as downloading, with its current page count, before the
            // worker starts.
            store.updateDownloadState(versionId, version.getPagesDownloaded(), true, false);
            // The state is already QUEUED when the task is handed over; runJob proceeds only from
            // that state.
            executor.execute(() -> runJob(job));
        }
        // Observers are posted outside the lock.
        post(job);
    }

    /**
     * A queued job is dropped at once, a running one ends after the page in hand; the version stays
     * flagged as downloading.
     */
    public void pause(long versionId) {
        DownloadEvent job = getDownloadJob(versionId);
        synchronized (job) {
            if (job.getState() == DownloadEvent.DownloadState.QUEUED) {
                // The queued task stays in the executor. runJob finds NOT_RUNNING and returns
                // without touching the version.
                job.setState(DownloadEvent.DownloadState.NOT_RUNNING);
            } else if (job.getState() == DownloadEvent.DownloadState.IN_PROGRESS) {
                job.stopRequested = true;
                // There is no post here; the worker posts when it leaves the version.
                return;
            }
        }
        post(job);
    }

    /**
     * As pause, but returns only when the worker has left the version. Not for the main thread.
     */
    public void stop(long versionId) {
        pause(versionId);
        DownloadEvent job = getDownloadJob(versionId);
        synchronized (job) {
            // The state is rechecked after every wake-up, so a spurious wake-up only loops again.
            while (job.getState() != DownloadEvent.DownloadState.NOT_RUNNING) {
                try {
                    job.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the method returns, possibly before the
                    // worker has left.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Ends the job and removes the version's files; the version is then neither downloading nor
     * downloaded.
     */
    public void cancel(long versionId) {
        DownloadEvent job = getDownloadJob(versionId);
        synchronized (job) {
            if (job.getState() == DownloadEvent.DownloadState.IN_PROGRESS) {
                job.stopRequested = true;
                // Deletion is left to leave() on the worker, so files are not removed while a page
                // is being written.
                job.discard = true;
                return;
            }
            // For a queued or idle job the files go at once. A queued task later finds NOT_RUNNING
            // and does nothing.
            discard(job);
            job.setState(DownloadEvent.DownloadState.NOT_RUNNING);
        }
        post(job);
    }

    /**
     * Fetches a media file into getMediaFile(mediaId) in the background.
     */
    public void requestMedia(long mediaId) {
        mediaExecutor.execute(() -> {
            File file = getMediaFile(mediaId);
            file.getParentFile().mkdirs();
            // The file is fetched into a .part file and then renamed, so a half-fetched file is
            // never found under getMediaFile.
            File part = new File(file.getPath() + ".part");
            try {
                App.getApiClient().downloadMedia(mediaId, part);
                part.renameTo(file);
            } catch (ApiException e) {
                part.delete();
            }
        });
    }

    public File getVersionDir(long versionId) {
        return new File(context.getExternalFilesDir(null), "versions/" + versionId);
    }

    public File getPageFile(long versionId, int pageIndex) {
        // Pages are 0-based for owned versions (0 to pageCount - 1); trial pages use the numbers
        // the store gives. For example, version 12, page 0 is versions/12/page_0.pdf.
        return new File(getVersionDir(versionId), "page_" + pageIndex + ".pdf");
    }

    public File getMediaFile(long mediaId) {
        return new File(context.getExternalFilesDir(null), "media/" + mediaId);
    }

    private void runJob(DownloadEvent job) {
        long versionId = job.getVersionId();
        synchronized (job) {
            // A job paused or cancelled while queued was set back to NOT_RUNNING.
            if (job.getState() != DownloadEvent.DownloadState.QUEUED) {
                return;
            }
            job.setState(DownloadEvent.DownloadState.IN_PROGRESS);
        }
        post(job);
        ApiException error = null;
        try {
            List<Integer> pages = pagesOf(store.getVersion(versionId));
            File dir = getVersionDir(versionId);
            dir.mkdirs();
            int done = 0;
            // Pages already on disk count from the start, so progress resumes where an earlier run
            // stopped.
            for (int page : pages) {
                if (getPageFile(versionId, page).exists()) {
                    done++;
                }
            }
            for (int page : pages) {
                File file = getPageFile(versionId, page);
                if (file.exists()) {
                    continue;
                }
                synchronized (job) {
                    // A stop is seen only between pages; the page being fetched always finishes.
                    if (job.stopRequested) {
                        break;
                    }
                }
                File part = new File(dir, file.getName() + ".part");
                // The fetch runs outside the lock, so pause and cancel can take the lock
                // meanwhile.
                App.getApiClient().downloadPage(versionId, page, part);
                synchronized (job) {
                    // The rename, the count and the store update share the job's lock, so they
                    // stay in step with pause, cancel and discard.
                    part.renameTo(file);
                    done++;
                    store.updateDownloadState(versionId, done, true, false);
                }
                post(job);
            }
            synchronized (job) {
                // Only a complete set of pages marks the version downloaded and no longer
                // downloading. A stopped or partial run keeps the downloading flag and its count.
                if (done == pages.size()) {
                    store.updateDownloadState(versionId, done, false, true);
                }
            }
        } catch (ApiException e) {
            // Pages fetched before the error stay on disk for the next run.
            error = e;
        }
        synchronized (job) {
            // leave() runs after every run, stopped, failed or complete; a cancel made while
            // running is applied here.
            leave(job);
        }
        if (error != null) {
            // The failure is reported after the job is back to NOT_RUNNING.
            store.notifyVersionFailed(versionId, error);
        }
        post(job);
    }

    /** Caller holds the job's lock. */
    private void leave(DownloadEvent job) {
        if (job.discard) {
            discard(job);
        }
        // The flags are reset so the next download starts without a stale pause or cancel.
        job.stopRequested = false;
        job.discard = false;
        job.setState(DownloadEvent.DownloadState.NOT_RUNNING);
    }

    /** Caller holds the job's lock. */
    private void discard(DownloadEvent job) {
        File dir = getVersionDir(job.getVersionId());
        // listFiles gives null when the folder is missing. Only files directly in the folder are
        // deleted before the folder itself.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
        // The store is told 0 pages, neither downloading nor downloaded.
        store.updateDownloadState(job.getVersionId(), 0, false, false);
    }

    private List<Integer> pagesOf(Version version) {
        List<Integer> pages = new ArrayList<>();
        if (version.isOwner()) {
            for (int i = 0; i < version.getPageCount(); i++) {
                pages.add(i);
            }
        } else {
            pages.addAll(store.getTrialPages(version.getVersionId()));
        }
        return pages;
    }

    private void post(DownloadEvent job) {
        // Observers get the live job object, so they see its state when the post runs, which may
        // be later than when it was posted.
        mainHandler.post(() -> {
            for (Observable<DownloadEvent> observer : observers) {
                observer.onSyncStateChanged(job);
            }
        });
    }
}

package unnamed;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.welralia.lookup.ui.fragment.PDFFragment;

import java.util.List;

/**
 * The reader's pages for ViewPager2: one PDFFragment per page of the version, or per trial page
 * when the version is read as a trial. Items are keyed by version and document page, so a switch of
 * version replaces every page.
 */
public class ReaderPageAdapter extends FragmentStateAdapter {

    /**
     * Until setPages is called the count is 0, so there are no pages.
     */
    private long versionId = -1L;
    private int count;
    /** The document page of each pager position; null: the position is the page. */
    private List<Integer> trialPages;

    public ReaderPageAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    public void setPages(long versionId, int count) {
        this.versionId = versionId;
        this.count = count;
        this.trialPages = null;
        notifyDataSetChanged();
    }

    /** trialPages: the document pages (0-based) that the trial shows, in order. */
    public void setTrialPages(long versionId, int trialCount, List<Integer> trialPages) {
        this.versionId = versionId;
        this.count = trialCount;
        // trialPages needs at least trialCount entries. The list is kept, not copied.
        this.trialPages = trialPages;
        notifyDataSetChanged();
    }

    private int getPageIndex(int position) {
        return trialPages == null ? position : trialPages.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return PDFFragment.newInstance(versionId, getPageIndex(position));
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the version and document page, not the position. A new version gets new
        // ids, while the same page of the same version keeps its fragment.
        return itemId(versionId, getPageIndex(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        // FragmentStateAdapter asks this because ids are not positions. The check is a linear scan
        // over count.
        for (int position = 0; position < count; position++) {
            if (getItemId(position) == itemId) {
                return true;
            }
        }
        return false;
    }

    private static long itemId(long versionId, int pageIndex) {
        // Version in the upper bits, page in the low 24. Ids stay distinct while the page is below
        // 16,777,216. For example, version 7, page 3 gives 117440515.
        return (versionId << 24) | pageIndex;
    }
}

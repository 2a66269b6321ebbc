/*
 * Supplies ListView rows for search hits, each one a TextView. getView turns the ►/◄ hit markers
 * into bold tags, balances them, then adds an optional label, a page line and section names, and
 * renders it all through Html.fromHtml. setResults precomputes one label per result. The target
 * controls whether labels appear and how trial versions report pages. selectedId and
 * selectedPosition decide which rows near the current page get an arrow drawable.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ResultsAdapter extends BaseAdapter {

  //region @Fields

  private Context context;
  /**
   * Starts as an empty list, so getCount is 0 before the first setResults.
   */
  private List<SearchResult> results;
  /**
   * Indexed in parallel with results; setResults rebuilds both together.
   */
  private List<String> labels;
  /**
   * Both are set from outside. The arrow appears only when selectedId equals a hit's version id
   * and its page is within 2 of selectedPosition.
   */
  private long selectedId = -1L;
  private int selectedPosition = -1;
  /**
   * VERSION hides labels; LIBRARY also disables trial page mapping in getView.
   */
  private SearchQuery.Target target = SearchQuery.Target.VERSION;
  private LayoutInflater inflater;

  //endregion

  //region @Public

  public ResultsAdapter(Context context) {
    this.context = context;
    this.results = Collections.emptyList();
    this.labels = new ArrayList<>();
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * get selected element global id*/
  private long getSelectedId() {
    return selectedId;
  }

  public int getSelectedPosition() { return selectedPosition; }

  public void setSelectedId(long value) { selectedId = value; }

  public void setSelectedPosition(int value) {
    selectedPosition = value;
  }

  public void setResults(List<SearchResult> results) {
    this.results = results;
    // Labels are computed once per result set, because uniqueness depends on the whole list.
    this.labels = buildLabels(results);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return results.size();
  }

  @Override
  public Object getItem(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    SearchResult item = (SearchResult) getItem(position);
    // The version is looked up only for its trial-reading flag.
    Version version = App.getDocumentStore().getVersion(item.getVersionId());

    if(view == null) {
      view = inflater.inflate(R.layout.item_result, viewGroup, false);
    }

    // The markers are plain characters, so replaceAll with them as regex patterns replaces them
    // literally.
    String value = item.getText()
        .replaceAll("►", "<b>")
        .replaceAll("◄", "</b>");

    int opening = StringUtils.countOccurrences(value, "<b>");
    int closing = StringUtils.countOccurrences(value, "</b>");
    // A hit snippet can be cut inside a bold run. For "foo</b> bar" there are 0 openings and 1
    // closing, so unbalanced is 1 and one "<b>" is prepended; a surplus opening instead gets a
    // "</b>" appended.
    int unbalanced = closing - opening;

    for(int idx = 0; idx < Math.abs(unbalanced); idx++) {
      if(unbalanced > 0) {
        value = "<b>" + value;
      } else if(unbalanced < 0) {
        value += "</b>";
      }
    }

    TextView text = (TextView) view;
    StringBuilder combined = new StringBuilder();
    combined.append(value);
    combined.append("<br/>");
    // Labels show only when the search spans more than one version (target not VERSION).
    if (showLabels()) {
      combined.append("[");
      combined.append(labels.get(position));
      combined.append("] ");
    }

    if(version.isTrialReading() && SearchQuery.Target.LIBRARY != target) {
      // Hit pages are 1-based and the store is queried with a 0-based index: page 5 asks for index
      // 4, and a returned index of 2 is shown as page 3.
      int page = App.getDocumentStore().getTrialPage(item.getVersionId(), item.getPage() - 1);
      // -1 means the page has no trial counterpart, so only the hit count is shown.
      if(page == -1) {
        combined.append(context.getString(R.string.page_result_trial_mode, item.getHitCount()));
      } else {
        combined.append(context.getString(R.string.page_result_normal, page + 1, item.getHitCount()));
      }
    } else {
      combined.append(context.getString(R.string.page_result_normal, item.getPage(), item.getHitCount()));
    }
    // Section names follow the page text, separated by ", ", with no trailing comma.
    if(item.getSections() != null && !item.getSections().isEmpty()) {
      combined.append(": ");

      Iterator<String> iterator = item.getSections().iterator();

      while (iterator.hasNext()) {
        combined.append(iterator.next());
        if(iterator.hasNext()) {
          combined.append(", ");
        }
      }
    }

    text.setText(Html.fromHtml(combined.toString()));

    int selectedDrawable = 0;
    // The arrow size encodes distance from the selected page: 0, 1 and 2 each get their own
    // drawable, larger distances none.
    if(getSelectedId() == item.getVersionId()) {
      int difference = Math.abs(getSelectedPosition() - item.getPage());
      if(difference == 0) {
        selectedDrawable = R.drawable.ic_arrow_right_searchhit_5dp;
      } else if(difference == 1) {
        selectedDrawable = R.drawable.ic_arrow_right_searchhit_3dp;
      } else if(difference == 2) {
        selectedDrawable = R.drawable.ic_arrow_right_searchhit_4dp;
      }
    }
    // Always called, so a recycled view loses an arrow it no longer should have.
    text.setCompoundDrawablesWithIntrinsicBounds(0, 0, selectedDrawable, 0);

    return view;
  }

  @Override
  public int getItemViewType(int position) {
    SearchResult item = (SearchResult) getItem(position);

    // Compares only pages, not version ids. Distance 0 gives type 1, distance 1 gives 3, distance
    // 2 gives 2, anything else 0.
    if(getSelectedPosition() == item.getPage()) {
      return 1;
    } else {
      int difference = Math.abs(item.getPage() - getSelectedPosition());
      switch (difference) {
        case 1: return 3;
        case 2: return 2;
        default: return 0;
      }
    }
  }

  @Override
  public int getViewTypeCount() {
    // Matches the four values 0 to 3 returned by getItemViewType.
    return 4;
  }

  //endregion

  //region @Internal

  private List<String> buildLabels(List<SearchResult> results) {
    // Quadratic in the number of results, since each result scans the whole list.
    List<String> list = new ArrayList<>(results.size());

    for(int idx = 0; idx < results.size(); idx++) {
      SearchResult result = results.get(idx);

      boolean unique = true;
      String label = "";
      for(SearchResult other : results) {
        // A label is not unique when another result has the same document id but a different
        // version id.
        if(result.getVersionId() != other.getVersionId() && result.getDocumentId() == other.getDocumentId()) {
          unique = false;
          break;
        }
      }

      // The name wins over the short name.
      if(result.getName() != null) {
        label = result.getName();
      } else if(result.getShortName() != null) {
        label = result.getShortName();
      } else {
        // without any name the edition is always shown
        unique = false;
      }

      // For two hits in versions of the same document named "X" with edition "2nd", the label
      // becomes "X, 2nd"; with no name at all it is just "2nd".
      if(!unique && result.getEdition() != null) {
        label = label.isEmpty()
          ? result.getEdition()
          : label + ", " + result.getEdition();
      }

      list.add(label);
    }

    return list;
  }

  private boolean showLabels() {
    // Only the single-version search hides labels.
    return target != SearchQuery.Target.VERSION;
  }

  //endregion

  public void setTarget(SearchQuery.Target target) { this.target = target; }
}

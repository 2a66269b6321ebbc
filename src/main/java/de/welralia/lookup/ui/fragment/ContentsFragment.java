package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents of the version in view, from its version info: one row per entry, indented
 * by level, with its page. A tap hands the entry to the host and closes the dialog.
 */
public class ContentsFragment extends DialogFragment {

    public interface Host {
        /** Null while the version has no info. */
        VersionInfo getVersionInfo();

        void onTocElementSelected(JsonTOCElement element);
    }

    private Host host;

    public ContentsFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity must implement Host; otherwise attaching throws ClassCastException.
        host = (Host) context;
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title: the title is drawn as a TextView in onCreateView instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = dp(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.label_contents);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(padding, padding, padding, padding / 2);
        root.addView(title);

        // Parallel lists: levels.get(i) is the depth of elements.get(i).
        final List<JsonTOCElement> elements = new ArrayList<>();
        final List<Integer> levels = new ArrayList<>();
        VersionInfo info = host != null ? host.getVersionInfo() : null;
        if (info != null && info.getTocElements() != null) {
            // Without version info or entries the list stays empty and only the title shows.
            flatten(info.getTocElements(), 0, elements, levels);
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<JsonTOCElement>(context, android.R.layout.simple_list_item_1, elements) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                JsonTOCElement element = elements.get(position);
                String title = element.getTitle() != null ? element.getTitle() : "";
                // A null title shows as empty, followed by two spaces and the page destination.
                row.setText(title + "  " + element.getPageDst());
                // Indent grows by one padding per level: with 16 dp, level 2 starts 48 dp in.
                row.setPadding(padding + levels.get(position) * padding, row.getPaddingTop(), padding,
                        row.getPaddingBottom());
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> onElementClicked(elements.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void onElementClicked(JsonTOCElement element) {
        if (host != null) {
            host.onTocElementSelected(element);
        }
        // The dialog closes even when no host is attached.
        dismiss();
    }

    /**
     * Depth first: an entry comes before its children, and its children before its next sibling.
     */
    private static void flatten(JsonTOCElement[] source, int level, List<JsonTOCElement> elements,
                                List<Integer> levels) {
        for (JsonTOCElement element : source) {
            elements.add(element);
            levels.add(level);
            if (element.getChildren() != null) {
                flatten(element.getChildren(), level + 1, elements, levels);
            }
        }
    }

    private static int dp(Context context, int value) {
        // Rounded to whole pixels: 16 dp at density 1.5 gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}

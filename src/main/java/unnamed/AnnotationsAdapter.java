package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.AnnotationsFragment.AnnotationFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The annotations list of a version. Mode 101 lists them by page; mode 102 lists them under their
 * groups (the annotations in no group under "private", an annotation in several groups under each),
 * with a header a group that folds the group away on a tap and offers the group's menu. The filter
 * keeps plain marks, notes (text or link), images or voice notes. The rows' texts come from the
 * ItemFormatter, their actions go to the ItemActionListener.
 */
public class AnnotationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int MODE_BY_PAGE = 101;
    public static final int MODE_BY_GROUP = 102;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final String STATE_FOLDED = "STATE_ANNOTATIONS_FOLDED_GROUPS";
    /** The fold key of the section of annotations in no group. */
    private static final String PRIVATE_KEY = "";

    public interface ItemFormatter {
        CharSequence getGroupLabel(boolean isPrivate);

        /** Null when the annotation has no attachment. */
        CharSequence getAttachmentCountText(AnnotationEntry entry);

        CharSequence getDateText(AnnotationEntry entry);

        CharSequence getAnnotatedText(AnnotationEntry entry);

        CharSequence getPageText(AnnotationEntry entry);

        int getIconRes(AnnotationEntry entry);

        int getColor(AnnotationEntry entry);

        String getUserId();
    }

    public interface ItemActionListener {
        void onAnnotationDetailsRequested(AnnotationEntry entry);

        void onPickGroups(List<String> groupUuids, String annotationUuid);

        void onAnnotationClicked(AnnotationEntry entry);

        void onDeleteAnnotation(String annotationUuid);

        void onGroupMenuClicked(Group group, View anchor);

        void onGroupRefresh(Group group);
    }

    private final ItemFormatter formatter;
    private final ItemActionListener listener;

    private final List<AnnotationEntry> entries = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private String defaultGroupName;
    private int mode = MODE_BY_PAGE;
    private AnnotationFilter filter = AnnotationFilter.ALL;
    private final Set<String> folded = new HashSet<>();

    /** What the list shows: headers (a group, or null for the private section) and annotations. */
    private final List<Object> rows = new ArrayList<>();

    public AnnotationsAdapter(ItemFormatter formatter, ItemActionListener listener) {
        this.formatter = formatter;
        this.listener = listener;
    }

    public void setData(List<AnnotationEntry> entries, List<Group> groups, String defaultGroupName, int mode,
                        AnnotationFilter filter, Bundle savedState) {
        this.entries.clear();
        this.entries.addAll(entries);
        // Sorted once on the way in; rows follow this order in both modes, and later changes such
        // as new group lists do not reorder entries.
        Collections.sort(this.entries);
        this.groups.clear();
        this.groups.addAll(groups);
        this.defaultGroupName = defaultGroupName;
        this.mode = mode;
        this.filter = filter;
        // Folds are replaced only when the saved state carries a list; otherwise the folds already
        // held stay, so new data keeps the reader's folded sections.
        if (savedState != null && savedState.getStringArrayList(STATE_FOLDED) != null) {
            folded.clear();
            folded.addAll(savedState.getStringArrayList(STATE_FOLDED));
        }
        refresh();
    }

    public void saveState(Bundle outState) {
        outState.putStringArrayList(STATE_FOLDED, new ArrayList<>(folded));
    }

    public void setMode(int mode) {
        this.mode = mode;
        refresh();
    }

    public void setFilter(AnnotationFilter filter) {
        this.filter = filter;
        refresh();
    }

    /** Shows the current state of the held annotations and groups again. */
    public void refresh() {
        rows.clear();
        if (mode == MODE_BY_GROUP) {
            // The private section always comes first and always gets a header, even when it is
            // empty; groups follow in the held order.
            addSection(null);
            for (Group group : groups) {
                addSection(group);
            }
        } else {
            for (AnnotationEntry entry : entries) {
                if (matches(entry)) {
                    rows.add(entry);
                }
            }
        }
        // Every change rebuilds all rows, so the whole list is bound again.
        notifyDataSetChanged();
    }

    private void addSection(Group group) {
        rows.add(group);
        // A folded section keeps its header row, so a tap on the header can unfold it again; only
        // its annotations are left out.
        if (folded.contains(keyOf(group))) {
            return;
        }
        for (AnnotationEntry entry : entries) {
            // An annotation in several groups is added once under each of them; one with no groups
            // appears only under the private section. One whose group uuids match no held group
            // appears in no section in this mode.
            boolean inSection = group == null
                    ? entry.getGroups().isEmpty()
                    : entry.getGroups().contains(group.getUuid());
            if (inSection && matches(entry)) {
                rows.add(entry);
            }
        }
    }

    private static String keyOf(Group group) {
        return group == null ? PRIVATE_KEY : group.getUuid();
    }

    private boolean matches(AnnotationEntry entry) {
        switch (filter) {
            case MARK:
                // A plain mark has no attachment of any type; TEXT takes text and link attachments
                // alike, and ALL takes everything.
                return entry.getAttachments().isEmpty();
            case TEXT:
                return !entry.getAttachmentsOfType(ContentType.Text).isEmpty()
                        || !entry.getAttachmentsOfType(ContentType.URL).isEmpty();
            case IMAGE:
                return !entry.getAttachmentsOfType(ContentType.Image).isEmpty();
            case AUDIO:
                return !entry.getAttachmentsOfType(ContentType.Sound).isEmpty();
            default:
                return true;
        }
    }

    /** Replaces the held group of the same uuid. */
    public void updateGroup(Group group) {
        for (int i = 0; i < groups.size(); i++) {
            // Only the first group with the same uuid is replaced; a group that is not held is
            // neither added nor shown.
            if (groups.get(i).getUuid().equals(group.getUuid())) {
                groups.set(i, group);
                refresh();
                return;
            }
        }
    }

    /** Returns the annotation, or null when the list does not hold it. */
    public Annotation setAnnotationGroups(String annotationUuid, List<String> groupUuids) {
        AnnotationEntry entry = findEntry(annotationUuid);
        if (entry == null) {
            return null;
        }
        // The entry keeps its sort position; only its section placement changes on refresh.
        entry.setGroups(groupUuids);
        refresh();
        return entry.getAnnotation();
    }

    public void removeAnnotation(String annotationUuid) {
        AnnotationEntry entry = findEntry(annotationUuid);
        if (entry != null) {
            entries.remove(entry);
            refresh();
        }
    }

    /** Takes the groups as the store now has them. */
    public void reloadGroups() {
        groups.clear();
        groups.addAll(App.getLoginStore().getGroups());
        refresh();
    }

    public void addGroup(Group group) {
        // A group whose uuid is already held is not added again, but the list is still refreshed.
        if (findGroup(group.getUuid()) == null) {
            groups.add(group);
        }
        refresh();
    }

    /** Returns the renamed group, or null when the list does not hold it. */
    public Group renameGroup(String uuid, String name) {
        Group group = findGroup(uuid);
        if (group != null) {
            // Renames the held Group object in place, so any other holder of that object sees the
            // new name too.
            group.setName(name);
            refresh();
        }
        return group;
    }

    public void removeGroup(String uuid) {
        Group group = findGroup(uuid);
        if (group != null) {
            groups.remove(group);
            refresh();
        }
    }

    public Group findGroup(String uuid) {
        for (Group group : groups) {
            // Groups without a uuid never match.
            if (group.getUuid() != null && group.getUuid().equals(uuid)) {
                return group;
            }
        }
        return null;
    }

    private AnnotationEntry findEntry(String annotationUuid) {
        for (AnnotationEntry entry : entries) {
            // annotationUuid must not be null; an entry without a uuid never matches.
            if (annotationUuid.equals(entry.getUuid())) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows hold a Group or null for the private section; null is never an instance of
        // AnnotationEntry, so the private header also gets TYPE_HEADER.
        return rows.get(position) instanceof AnnotationEntry ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_ITEM ? new ItemHolder(parent.getContext()) : new HeaderHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind((AnnotationEntry) row);
        } else {
            ((HeaderHolder) holder).bind((Group) row);
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels and truncates: 8 dp at a density of 2.0 gives 16 px, and 8 dp at
        // 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private static ImageView iconButton(Context context, int drawableRes) {
        ImageView button = new ImageView(context);
        button.setImageResource(drawableRes);
        int padding = dp(context, 8);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private static RecyclerView.LayoutParams rowParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final ImageView refresh;
        private final ImageView menu;
        private Group group;

        HeaderHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout layout = (LinearLayout) itemView;
            layout.setLayoutParams(rowParams());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 8);
            layout.setPadding(padding, padding, padding, padding);
            layout.setBackgroundResource(R.color.panel_background);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            subtitle = new TextView(context);
            texts.addView(title);
            texts.addView(subtitle);
            // Width 0 with weight 1 lets the text column take the width left over after the
            // buttons.
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            refresh = iconButton(context, R.drawable.ic_sync);
            // Both handlers read the group field at tap time, so a recycled holder reports the
            // group it is bound to now. The private header hides both buttons.
            refresh.setOnClickListener(v -> listener.onGroupRefresh(group));
            layout.addView(refresh);
            menu = iconButton(context, android.R.drawable.ic_menu_more);
            menu.setOnClickListener(v -> listener.onGroupMenuClicked(group, v));
            layout.addView(menu);

            // A tap on the header row folds or unfolds the section; the refresh and menu buttons
            // handle their own taps.
            layout.setOnClickListener(v -> toggleFolded());
        }

        void bind(Group group) {
            this.group = group;
            if (group == null) {
                title.setText(formatter.getGroupLabel(true));
                subtitle.setVisibility(View.GONE);
                refresh.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
                return;
            }
            // A group with an empty name is shown under defaultGroupName.
            title.setText(TextUtils.isEmpty(group.getName()) ? defaultGroupName : group.getName());
            // The subtitle needs both sharing and a share name; the refresh button shows for any
            // shared group.
            boolean shared = group.isShared() && !TextUtils.isEmpty(group.getShareName());
            subtitle.setText(shared ? group.getShareName() : null);
            subtitle.setVisibility(shared ? View.VISIBLE : View.GONE);
            refresh.setVisibility(group.isShared() ? View.VISIBLE : View.GONE);
            menu.setVisibility(View.VISIBLE);
        }

        private void toggleFolded() {
            String key = keyOf(group);
            // Set.remove returns false when the key was not folded; one tap therefore flips the
            // state in both directions.
            if (!folded.remove(key)) {
                folded.add(key);
            }
            refresh();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final View colorBar;
        private final ImageView icon;
        private final TextView header;
        private final TextView text;
        private final TextView attachments;
        private final TextView groupsButton;
        private final ImageView deleteButton;
        private AnnotationEntry entry;

        ItemHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout layout = (LinearLayout) itemView;
            layout.setLayoutParams(rowParams());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 8);
            // No left padding, so the colour bar sits against the row edge.
            layout.setPadding(0, padding, padding, padding);

            colorBar = new View(context);
            layout.addView(colorBar, new LinearLayout.LayoutParams(dp(context, 4), ViewGroup.LayoutParams.MATCH_PARENT));
            // No image yet; bind sets the icon for each annotation.
            icon = iconButton(context, 0);
            layout.addView(icon);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            header = new TextView(context);
            text = new TextView(context);
            text.setMaxLines(3);
            text.setEllipsize(TextUtils.TruncateAt.END);
            attachments = new TextView(context);
            texts.addView(header);
            texts.addView(text);
            texts.addView(attachments);
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            groupsButton = new TextView(context);
            groupsButton.setText(R.string.annotation_groups);
            groupsButton.setPadding(padding, padding, padding, padding);
            // Reads the entry field at click time, so the recycled holder acts on the annotation
            // currently bound.
            groupsButton.setOnClickListener(v -> listener.onPickGroups(entry.getGroups(), entry.getUuid()));
            layout.addView(groupsButton);
            ImageView details = iconButton(context, R.drawable.ic_navigation_chevron_right);
            details.setOnClickListener(v -> listener.onAnnotationDetailsRequested(entry));
            layout.addView(details);
            deleteButton = iconButton(context, R.drawable.ic_delete);
            deleteButton.setOnClickListener(v -> listener.onDeleteAnnotation(entry.getUuid()));
            layout.addView(deleteButton);

            layout.setOnClickListener(v -> listener.onAnnotationClicked(entry));
        }

        void bind(AnnotationEntry entry) {
            this.entry = entry;
            colorBar.setBackgroundColor(formatter.getColor(entry));
            icon.setImageResource(formatter.getIconRes(entry));
            header.setText(TextUtils.concat(formatter.getDateText(entry), "  ", formatter.getPageText(entry)));
            text.setText(formatter.getAnnotatedText(entry));
            CharSequence count = formatter.getAttachmentCountText(entry);
            attachments.setText(count);
            // The formatter returns null when there is no attachment, and the line is then hidden.
            attachments.setVisibility(count != null ? View.VISIBLE : View.GONE);
            // Only the reader's own annotations are put into groups or deleted here.
            boolean own = entry.isEditable()
                    && (entry.getOwner() == null || entry.getOwner().equals(formatter.getUserId()));
            // An annotation without an owner counts as the reader's own, as long as it is
            // editable.
            groupsButton.setVisibility(own ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(own ? View.VISIBLE : View.GONE);
        }
    }
}

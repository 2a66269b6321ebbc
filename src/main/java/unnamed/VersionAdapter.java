package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions of the reading panel (ReadingPanel): cover and title. A tap selects the version, a
 * long press shows its remove button (takes it off the desk). When checkable, the current
 * version is marked.
 */
public class VersionAdapter extends RecyclerView.Adapter<VersionAdapter.VersionHolder> {

    public interface VersionAdapterListener {
        void onVersionSelected(Version version);

        void onCollapseRequested();
    }

    private final VersionAdapterListener listener;
    private List<Version> versions = new ArrayList<>();
    private long expandedVersionId = -1;
    private long currentVersionId = -1;
    private boolean checkable;

    public VersionAdapter(VersionAdapterListener listener) {
        this.listener = listener;
    }

    public void setVersions(List<Version> versions) {
        this.versions = versions;
    }

    public int getVersionCount() {
        return versions.size();
    }

    /** The position of the version, or -1. */
    public int getVersionPosition(long versionId) {
        for (int i = 0; i < versions.size(); i++) {
            if (versions.get(i).getVersionId() == versionId) {
                return i;
            }
        }
        return -1;
    }

    public void setExpandedVersionId(long versionId) {
        expandedVersionId = versionId;
    }

    public void setCurrentVersionId(long versionId) {
        currentVersionId = versionId;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    @Override
    public VersionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VersionHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(VersionHolder holder, int position) {
        holder.bind(versions.get(position));
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    class VersionHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView titleView;
        private final ImageView removeButton;
        private Version version;

        VersionHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout item = (LinearLayout) itemView;
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = dp(context, 4);
            item.setPadding(pad, pad, pad, pad);
            item.setLayoutParams(new RecyclerView.LayoutParams(dp(context, 96), ViewGroup.LayoutParams.MATCH_PARENT));
            item.setBackgroundResource(R.drawable.bg_state_highlight);

            coverView = new ImageView(context);
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            item.addView(coverView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            titleView = new TextView(context);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            item.addView(titleView);
            removeButton = new ImageView(context);
            removeButton.setImageResource(R.drawable.ic_close);
            item.addView(removeButton);

            item.setOnClickListener(v -> listener.onVersionSelected(version));
            item.setOnLongClickListener(v -> {
                expandedVersionId = expandedVersionId == version.getVersionId() ? -1 : version.getVersionId();
                notifyDataSetChanged();
                return true;
            });
            removeButton.setOnClickListener(v -> {
                boolean last = versions.size() <= 1;
                expandedVersionId = -1;
                App.getDocumentStore().removeFromDesk(version.getVersionId());
                if (last) {
                    listener.onCollapseRequested();
                }
            });
        }

        void bind(Version version) {
            this.version = version;
            ImageLoader.load(ReadRightUtil.getCover(null, version), coverView);
            titleView.setText(!TextUtils.isEmpty(version.getTitleshort()) ? version.getTitleshort() : version.getEdition());
            removeButton.setVisibility(version.getVersionId() == expandedVersionId ? View.VISIBLE : View.GONE);
            itemView.setActivated(checkable && version.getVersionId() == currentVersionId);
        }
    }
}

package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.ui.fragment.reader.AccountsReaderFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sign-in buttons of the reader account screen: the social networks, then the OpenID
 * providers that the server offers (the protocols are those of the screen's resource list; the
 * server's provider list is already limited to them). A tap goes to the listener while the items
 * are enabled.
 */
public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {

    public interface ProviderClickListener {
        void onProviderSelected(ReaderProvider provider);

        void onSocialNetSelected(SocialNet socialNet);
    }

    /**
     * Fixed order: items 0 to 2 are these social nets, and provider i is item SOCIAL_NETS.size() +
     * i. onBindViewHolder and updateProvider both rely on this order.
     */
    private static final List<SocialNet> SOCIAL_NETS =
            Arrays.asList(SocialNet.FACEBOOK, SocialNet.TWITTER, SocialNet.GOOGLEPLUS);

    private final AccountsReaderFragment.ProviderIconFactory iconFactory;
    private final ProviderClickListener listener;
    private List<ReaderProvider> providers = new ArrayList<>();
    private boolean itemsEnabled = true;

    public ProviderAdapter(AccountsReaderFragment.ProviderIconFactory iconFactory, List<String> protocols,
                           List<ReaderProvider> providers, ProviderClickListener listener) {
        this.iconFactory = iconFactory;
        this.listener = listener;
        setProviders(providers);
    }

    public void setProviders(List<ReaderProvider> providers) {
        // The caller's list is copied, so a later change to it is not shown until setProviders is
        // called again. A null list leaves only the social-net items.
        this.providers = providers != null ? new ArrayList<>(providers) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setItemsEnabled(boolean enabled) {
        // Only a real change rebinds, because notifyDataSetChanged redraws every item.
        if (itemsEnabled != enabled) {
            itemsEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    /** The icon of the provider {@code providerId} has changed: redraws its item. */
    public void updateProvider(String providerId) {
        // There is no break, so every item with this id is redrawn. For example, provider 0 is
        // item 3.
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).getProviderId().equals(providerId)) {
                notifyItemChanged(SOCIAL_NETS.size() + i);
            }
        }
    }

    /** The provider {@code providerId} of the list, or null. */
    public ReaderProvider findProvider(String providerId) {
        // The first provider with this id wins. A null providerId finds nothing.
        for (ReaderProvider provider : providers) {
            if (provider.getProviderId().equals(providerId)) {
                return provider;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform row layout supplies the android.R.id.icon and android.R.id.text1 views that
        // the holder looks up.
        return new ProviderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.activity_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderViewHolder holder, int position) {
        if (position < SOCIAL_NETS.size()) {
            final SocialNet socialNet = SOCIAL_NETS.get(position);
            holder.icon.setImageDrawable(iconFactory.createIcon(socialNet, null));
            // Holders are reused from provider items, so the name text is cleared and hidden here;
            // the social-net item shows only its icon.
            holder.name.setText(null);
            holder.name.setVisibility(View.GONE);
            // itemsEnabled is read at tap time, so an item bound while enabled still ignores taps
            // after setItemsEnabled(false).
            holder.itemView.setOnClickListener(v -> {
                if (itemsEnabled) {
                    listener.onSocialNetSelected(socialNet);
                }
            });
        } else {
            final ReaderProvider provider = providers.get(position - SOCIAL_NETS.size());
            holder.icon.setImageDrawable(iconFactory.createIcon(SocialNet.OPEN_ID, provider));
            holder.name.setText(provider.getName());
            holder.name.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(v -> {
                if (itemsEnabled) {
                    listener.onProviderSelected(provider);
                }
            });
        }
        holder.itemView.setEnabled(itemsEnabled);
        // Disabled items are drawn half transparent.
        holder.itemView.setAlpha(itemsEnabled ? 1f : 0.5f);
    }

    @Override
    public int getItemCount() {
        return SOCIAL_NETS.size() + providers.size();
    }

    static class ProviderViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ProviderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(android.R.id.icon);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}

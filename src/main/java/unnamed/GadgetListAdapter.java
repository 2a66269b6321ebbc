/*
 * List adapter for the account's linked devices. Each row shows a platform-specific description
 * and either a disassociate button or a pending marker. The pending state is looked up live from
 * the auth manager for every row bind, so calling notifyDataSetChanged after a disassociation
 * request is enough to swap the button for the marker.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

public class GadgetListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener disassociateListener;
    private List<GadgetNameAndMac> gadgets;

    public GadgetListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.gadgets = new ArrayList<>();
    }

    /**
     * Replaces the backing list by reference without notifying, so the caller must call
     * notifyDataSetChanged for the list to redraw.
     */
    public void setGadgets(List<GadgetNameAndMac> gadgets) {
        this.gadgets = gadgets;
    }

    /**
     * One listener is shared by every row's disassociate button; this adapter attaches nothing per
     * row to tell the rows apart.
     */
    public void setDisassociateListener(View.OnClickListener listener) {
        this.disassociateListener = listener;
    }

    @Override
    public int getCount() {
        return gadgets.size();
    }

    @Override
    public Object getItem(int position) {
        return gadgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot identify a device.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GadgetNameAndMac gadget = (GadgetNameAndMac) getItem(position);
        // A recorded disassociation action for this device's ifv means a request is already
        // pending.
        boolean disassociationPending = App.getAuthManager().findAction(AccountEvents.Credential.CredentialAction.DISASSOCIATION, gadget.getIfv()) != null;

        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_device, parent, false);

        TextView nameView = ViewFinder.find(convertView, R.id.device_name);
        View disassociateView = ViewFinder.find(convertView, R.id.device_disassociate);
        View disassociatePendingView = ViewFinder.find(convertView, R.id.device_disassociate_pending_2);

        // Both views are always set, because a recycled row may still show the state of the device
        // it held before.
        if (disassociationPending) {
            disassociateView.setVisibility(View.GONE);
            disassociatePendingView.setVisibility(View.VISIBLE);
        }
        else {
            disassociatePendingView.setVisibility(View.GONE);
            disassociateView.setVisibility(View.VISIBLE);
        }

        // Matched after upper-casing. Platform names other than these three leave nameView empty.
        switch (gadget.getTypePlatformName().toUpperCase()) {
            case "ANDROID":
                nameView.setText(context.getString(R.string.text_device_android_3, gadget.getUsername(), gadget.getGadgetos()));
                break;
            case "IOS":
                nameView.setText(context.getString(R.string.text_device_ios_3, gadget.getUsername(), gadget.getGadgettype(), gadget.getGadgetos()));
                break;
            case "DESKTOP":
                nameView.setText(context.getString(R.string.text_device_desktop_3, gadget.getGadgettype(), gadget.getGadgetos()));
                break;
            default:
                nameView.setText(null);
                break;
        }
        // Set again on recycled rows so a listener set after the first bind reaches them too.
        disassociateView.setOnClickListener(disassociateListener);
        return convertView;
    }

}

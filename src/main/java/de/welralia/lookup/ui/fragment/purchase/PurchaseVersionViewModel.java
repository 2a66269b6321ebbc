package de.welralia.lookup.ui.fragment.purchase;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import billing.Billing;
import de.welralia.lookup.App;
import unnamed.ApiException;
import unnamed.ItemListener;

/**
 * The purchase offers of one version, fetched from the server (ApiClient.getOffers), and the
 * purchase of one of them through the store's billing. The status is null when all is well,
 * "offline" without a connection to the server, "unpaid" when the billing took no payment, else
 * the server's error code.
 */
public class PurchaseVersionViewModel extends ViewModel {

    private final long versionId;
    /**
     * One worker thread runs the offer loads in order, off the main thread; onCleared shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<List<ItemListener.Item>> items = new MutableLiveData<>();
    private final MutableLiveData<String> status = new MutableLiveData<>();
    private final MutableLiveData<Boolean> progress = new MutableLiveData<>(Boolean.FALSE);

    public PurchaseVersionViewModel(long versionId) {
        this.versionId = versionId;
        loadOffers();
    }

    private void loadOffers() {
        // This uses setValue, so the constructor must run on the main thread.
        progress.setValue(Boolean.TRUE);
        executor.execute(() -> {
            try {
                JSONObject answer = App.getApiClient().getOffers(versionId);
                JSONArray offers = answer.optJSONArray("offers");
                List<ItemListener.Item> result = new ArrayList<>();
                // A reply without an "offers" array gives an empty list, not an error.
                if (offers != null) {
                    for (int i = 0; i < offers.length(); i++) {
                        JSONObject offer = offers.getJSONObject(i);
                        // An offer without "id" throws, which drops the whole list and reports
                        // "resource.error". A missing title or currency becomes an empty string.
                        result.add(new ItemListener.Item(offer.getString("id"), offer.optString("title"), null,
                                formatPrice(offer.optDouble("price"), offer.optString("currency"))));
                    }
                }
                // These use postValue because this runs on the worker thread. A null status clears
                // an earlier error.
                items.postValue(result);
                status.postValue(null);
            } catch (ApiException e) {
                // On failure the items keep their previous value.
                status.postValue(statusOf(e));
            } catch (org.json.JSONException e) {
                status.postValue("resource.error");
            }
            // Progress ends after a load and after either handled failure.
            progress.postValue(Boolean.FALSE);
        });
    }

    private static String statusOf(ApiException e) {
        // Any other message is passed on as the status, null included.
        return "server.not.available".equals(e.getMessage()) ? "offline" : e.getMessage();
    }

    private static String formatPrice(double amount, String currency) {
        // This uses the default locale's separators. For example, 1234.5 and "EUR" give "1,234.50
        // EUR" in an English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(amount) + " " + currency;
    }

    /** Starts the purchase of the offer; a paid purchase syncs the library. */
    public void open(FragmentActivity activity, String itemId) {
        progress.setValue(Boolean.TRUE);
        // The callback uses setValue, so it must arrive on the main thread.
        Billing.purchase(activity, itemId, (id, result) -> {
            progress.setValue(Boolean.FALSE);
            if (result == Billing.Result.PAID) {
                status.setValue(null);
                App.getSyncManager().sync(true, null);
            } else {
                status.setValue("unpaid");
            }
        });
    }

    public LiveData<List<ItemListener.Item>> getItem() {
        return items;
    }

    public LiveData<String> getStatus() {
        return status;
    }

    public LiveData<Boolean> getProgress() {
        return progress;
    }

    public long getVersionId() {
        return versionId;
    }

    public Version getVersion() {
        return App.getDocumentStore().getVersion(versionId);
    }

    /** The document of the version. */
    public Document getDocument() {
        // This needs the version to be in the document store.
        return App.getDocumentStore().getDocument(getVersion().getDocumentId());
    }

    @Override
    protected void onCleared() {
        // A load already running still finishes. Its posts then reach LiveData that nothing
        // observes.
        executor.shutdown();
    }
}

package de.welralia.lookup.ui.fragment.printshop;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.welralia.lookup.App;
import unnamed.ApiException;

/**
 * The print-shop offer of one version: its details from the library, the price from the server
 * (ApiClient.getPrintShopPrice), and on startDownload() the pay link of the order
 * (ApiClient.getPrintShopPayUrl). A failure ends in a state with the server's error code as
 * message.
 */
public class PrintShopViewModel extends ViewModel {

    public static class Price {
        public final String currency;
        /**
         * optDouble gives NaN for a missing amount, and optString gives "" for a missing currency.
         */
        public final double amount;

        public Price(String currency, double amount) {
            this.currency = currency;
            this.amount = amount;
        }
    }

    public static class PrintShopState {
        public final boolean loading;
        public final Price price;
        /**
         * The server's error code from getMessage(), or null while nothing has failed.
         */
        public final String message;
        /**
         * Always an empty array.
         */
        public final Object[] messageArgs;
        /**
         * Set only after startDownload succeeds.
         */
        public final String downloadUrl;

        PrintShopState(boolean loading, Price price, String message, String downloadUrl) {
            this.loading = loading;
            this.price = price;
            this.message = message;
            this.messageArgs = new Object[0];
            this.downloadUrl = downloadUrl;
        }
    }

    public static class PrintShopDetails {
        public final String coverPath;
        public final String title;
        public final String publisher;
        public final String isbn;

        PrintShopDetails(String coverPath, String title, String publisher, String isbn) {
            this.coverPath = coverPath;
            this.title = title;
            this.publisher = publisher;
            this.isbn = isbn;
        }
    }

    private final long versionId;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<PrintShopState> state = new MutableLiveData<>();
    /**
     * Written by the worker thread. Null until the price arrives, and it stays null if that
     * request failed.
     */
    private Price price;

    public PrintShopViewModel(long versionId) {
        this.versionId = versionId;
        // Set synchronously, so the first observer sees the loading state.
        state.setValue(new PrintShopState(true, null, null, null));
        executor.execute(() -> {
            try {
                JSONObject answer = App.getApiClient().getPrintShopPrice(versionId);
                price = new Price(answer.optString("currency"), answer.optDouble("amount"));
                state.postValue(new PrintShopState(false, price, null, null));
            } catch (ApiException e) {
                state.postValue(new PrintShopState(false, null, e.getMessage(), null));
            }
        });
    }

    public PrintShopDetails getDetails() {
        Version version = App.getDocumentStore().getVersion(versionId);
        // Expects both the version and its document to be in the store.
        Document document = App.getDocumentStore().getDocument(version.getDocumentId());
        // The version's cover and ISBN are used first, and the document's only when the version's
        // value is null or empty.
        String coverPath = !TextUtils.isEmpty(version.getCoverPath()) ? version.getCoverPath() : document.getCoverPath();
        String isbn = !TextUtils.isEmpty(version.getIsbn()) ? version.getIsbn() : document.getIsbn();
        return new PrintShopDetails(coverPath, document.getTitle(), version.getPublisherName(), isbn);
    }

    public LiveData<PrintShopState> getState() {
        return state;
    }

    /** Orders the print and hands out its pay link. */
    public void startDownload() {
        // Keeps the known price on screen while the order runs.
        state.setValue(new PrintShopState(true, price, null, null));
        executor.execute(() -> {
            try {
                // On the single thread this runs after the price request. Because of that, the
                // price read below is whatever that request left.
                String url = App.getApiClient().getPrintShopPayUrl(versionId);
                state.postValue(new PrintShopState(false, price, null, url));
            } catch (ApiException e) {
                state.postValue(new PrintShopState(false, price, e.getMessage(), null));
            }
        });
    }

    @Override
    protected void onCleared() {
        // shutdown lets a running request finish.
        executor.shutdown();
    }
}

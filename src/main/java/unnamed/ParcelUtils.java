package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A parcelable wrapper of a search result, for intents and saved state.
 */
public class ParcelUtils implements Parcelable {

    private final SearchResult value;

    private ParcelUtils(SearchResult value) {
        this.value = value;
    }

    public static ParcelUtils wrap(Object value) {
        return new ParcelUtils((SearchResult) value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(ParcelUtils parcel) {
        return (T) parcel.value;
    }

    /** A new, changeable list of the wrapped results. */
    public static List<SearchResult> fromParcelables(ArrayList<?> parcelables) {
        List<SearchResult> results = new ArrayList<>(parcelables.size());
        for (Object parcelable : parcelables) {
            results.add(((ParcelUtils) parcelable).value);
        }
        return results;
    }

    /** An ArrayList of the wrapped results. */
    public static List<Parcelable> toParcelables(List<SearchResult> results) {
        ArrayList<Parcelable> parcelables = new ArrayList<>(results.size());
        for (SearchResult result : results) {
            parcelables.add(new ParcelUtils(result));
        }
        return parcelables;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        value.writeToParcel(dest, flags);
    }

    public static final Creator<ParcelUtils> CREATOR = new Creator<ParcelUtils>() {
        @Override
        public ParcelUtils createFromParcel(Parcel in) {
            return new ParcelUtils(SearchResult.CREATOR.createFromParcel(in));
        }

        @Override
        public ParcelUtils[] newArray(int size) {
            return new ParcelUtils[size];
        }
    };
}

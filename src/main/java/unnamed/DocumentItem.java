package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One row of the library: a document with all its versions (DOCUMENT) or one version of a
 * versioned document (VERSION). Equal by value.
 */
public class DocumentItem implements Parcelable {

    public enum ItemType {
        DOCUMENT,
        VERSION
    }

    /**
     * Boxed but never null: both constructors set it from a long.
     */
    private final Long documentId;
    private final List<Long> versionIds;
    private final ItemType itemType;

    public DocumentItem(long documentId, List<Long> versionIds, ItemType itemType) {
        this.documentId = documentId;
        // Copied, so later changes to the caller's list do not change equals or hashCode.
        this.versionIds = new ArrayList<>(versionIds);
        this.itemType = itemType;
    }

    protected DocumentItem(Parcel in) {
        // Read order must match writeToParcel: document id, version ids, type.
        documentId = in.readLong();
        long[] ids = in.createLongArray();
        versionIds = new ArrayList<>(ids.length);
        for (long id : ids) {
            versionIds.add(id);
        }
        // Written as the ordinal, so reordering or inserting ItemType constants changes what a
        // kept parcel reads back as.
        itemType = ItemType.values()[in.readInt()];
    }

    public Long getDocumentId() {
        return documentId;
    }

    public List<Long> getVersionIds() {
        return versionIds;
    }

    /** The document id: categories are assigned to documents. */
    public long getId() {
        return documentId;
    }

    /** The newest version of the item (the last one), or the document id when it has none. */
    public long getItemId() {
        // Versions [5, 9] give 9; with no versions the document id is returned.
        return versionIds.isEmpty() ? documentId : versionIds.get(versionIds.size() - 1);
    }

    public ItemType getType() {
        return itemType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentItem)) {
            return false;
        }
        DocumentItem other = (DocumentItem) o;
        // Order counts: version lists [1, 2] and [2, 1] are not equal. documentId is never null,
        // since both constructors set it from a long.
        return documentId.equals(other.documentId) && versionIds.equals(other.versionIds)
                && itemType == other.itemType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentId, versionIds, itemType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(documentId);
        long[] ids = new long[versionIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = versionIds.get(i);
        }
        dest.writeLongArray(ids);
        dest.writeInt(itemType.ordinal());
    }

    public static final Creator<DocumentItem> CREATOR = new Creator<DocumentItem>() {
        @Override
        public DocumentItem createFromParcel(Parcel in) {
            return new DocumentItem(in);
        }

        @Override
        public DocumentItem[] newArray(int size) {
            return new DocumentItem[size];
        }
    };
}

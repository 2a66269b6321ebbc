package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.softproduct.mylbw.model.docinfo.Word;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The hits of a search on one page of one version: the page (1-based), how many hits, a text
 * excerpt with each hit between ► and ◄, and the hit words with their boxes (hints for highlighting).
 */
public class SearchResult implements Parcelable {

    private final long id;
    private final long versionId;
    private final long documentId;
    private final int page;
    private final int hitCount;
    private final String text;
    private final String name;
    private final String shortName;
    private final String edition;
    private final List<String> sections;
    private final List<Word> hints;

    /**
     * The id is versionId * 1,000,000 + page, so version 42, page 7 gives 42000007. Two results
     * share an id only if a page number reaches 1,000,000.
     */
    public SearchResult(long versionId, long documentId, int page, int hitCount, String text, String name,
                        String shortName, String edition, List<String> sections, List<Word> hints) {
        // one result a page of a version
        this.id = versionId * 1_000_000L + page;
        this.versionId = versionId;
        this.documentId = documentId;
        this.page = page;
        this.hitCount = hitCount;
        this.text = text;
        this.name = name;
        this.shortName = shortName;
        this.edition = edition;
        // Both lists are kept as passed and not copied. The getters hand out these same lists.
        this.sections = sections;
        this.hints = hints;
    }

    public long getId() {
        return id;
    }

    public long getVersionId() {
        return versionId;
    }

    /** The document the version belongs to. */
    public long getDocumentId() {
        return documentId;
    }

    /** 1-based page of the document. */
    public int getPage() {
        return page;
    }

    public int getHitCount() {
        return hitCount;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getEdition() {
        return edition;
    }

    /** Titles of the table of contents the page lies in (may be empty). */
    public Collection<String> getSections() {
        return sections;
    }

    /** The hit words on the page, with their boxes. */
    public List<Word> getHints() {
        return hints;
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field by field. Adding,
        // dropping or swapping one write shifts every later read.
        dest.writeLong(versionId);
        dest.writeLong(documentId);
        dest.writeInt(page);
        dest.writeInt(hitCount);
        dest.writeString(text);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(edition);
        dest.writeStringList(sections);
        // hints must not be null here. The count goes first so the reader knows how many words
        // follow, each as its text and four box floats.
        dest.writeInt(hints.size());
        for (Word word : hints) {
            dest.writeString(word.getText());
            dest.writeFloat(word.getLeft());
            dest.writeFloat(word.getTop());
            dest.writeFloat(word.getRight());
            dest.writeFloat(word.getBottom());
        }
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            // Reads mirror writeToParcel. The id is not in the parcel; the constructor rebuilds it
            // from versionId and page.
            long versionId = in.readLong();
            long documentId = in.readLong();
            int page = in.readInt();
            int hitCount = in.readInt();
            String text = in.readString();
            String name = in.readString();
            String shortName = in.readString();
            String edition = in.readString();
            List<String> sections = new ArrayList<>();
            in.readStringList(sections);
            int count = in.readInt();
            List<Word> hints = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each hint is rebuilt as a new Word, so only its text and box cross the parcel.
                Word word = new Word();
                word.setText(in.readString());
                word.setLeft(in.readFloat());
                word.setTop(in.readFloat());
                word.setRight(in.readFloat());
                word.setBottom(in.readFloat());
                hints.add(word);
            }
            return new SearchResult(versionId, documentId, page, hitCount, text, name, shortName, edition,
                    sections, hints);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}

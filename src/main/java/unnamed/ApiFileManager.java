package unnamed;

import java.io.File;

/**
 * Files the server hands out that the app keeps locally (the about page per language).
 */
public class ApiFileManager {

    private final ApiClient client;
    private final File dir;

    ApiFileManager(ApiClient client, File filesDir) {
        this.client = client;
        this.dir = new File(filesDir, "api");
    }

    /**
     * The local about page for the language; the file may not exist yet.
     */
    public File getAboutHtmlFile(String lang) {
        // One file per language under api/, e.g. lang "de" gives api/about_de.html. The language
        // goes into the file name as given.
        return new File(dir, "about_" + lang + ".html");
    }

    public File downloadAboutHtml(String lang) throws ApiException {
        File target = getAboutHtmlFile(lang);
        // The language is encoded only for the query. The download lands at the same path that
        // getAboutHtmlFile returns.
        client.download("/about?lang=" + ApiClient.encode(lang), target);
        return target;
    }
}

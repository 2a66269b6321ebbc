package unnamed;

/**
 * Features of the app that the configuration turns on or off (App.getFeatureConfig()).
 */
public enum Feature {
    /** PAKs bound to a reader account: they come and go with the reader's login. */
    READER_PAKS
}

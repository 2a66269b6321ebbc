package unnamed;

/**
 * Whether the library's content is available in this build.
 */
public enum AvailabilityState {
    /**
     * The only state, so there is no unavailable case to handle.
     */
    AVAILABLE
}

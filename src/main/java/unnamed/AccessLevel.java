package unnamed;

/**
 * Restriction level of the reader-account screens; NONE means unrestricted.
 */
public enum AccessLevel {
    /**
     * The only level, so the reader-account screens are never restricted.
     */
    NONE
}

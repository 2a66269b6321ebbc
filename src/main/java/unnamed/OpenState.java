package unnamed;

/**
 * How open the library is to a reader without a PAK.
 */
public enum OpenState {
    OPEN,
    RESTRICTED,
    PAK_REQUIRED_FOR_ACCESS,
    PAK_REQUIRED_FOR_READ
}

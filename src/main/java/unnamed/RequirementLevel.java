package unnamed;

/**
 * Whether the password is required, optional or not asked for when a PAK is activated.
 */
public enum RequirementLevel {
    /**
     * The activation does not go on without a password.
     */
    REQUIRED,
    OPTIONAL,
    /**
     * No password field is shown.
     */
    DISABLED
}

/*
 * Shared fallback constants for availability, open state, requirement level and access
 * restriction, each fixed to one enum value.
 */
package unnamed;

public final class DefaultValues {

    public static final AvailabilityState defaultAvailability = AvailabilityState.AVAILABLE;
    public static final OpenState defaultOpenState = OpenState.OPEN;
    public static final RequirementLevel defaultRequirement = RequirementLevel.REQUIRED;
    public static final AccessLevel defaultRestriction = AccessLevel.NONE;

}

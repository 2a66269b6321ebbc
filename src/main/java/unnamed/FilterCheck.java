package unnamed;

/**
 * A check that can be switched off for some builds.
 */
public abstract class FilterCheck {

    /**
     * False where this build switches the check off.
     */
    protected abstract boolean isActive();
}

package unnamed;

import java.util.EnumSet;
import java.util.Set;

/**
 * The features this build has (App.getFeatureConfig()).
 */
public class FeatureConfig {

    private final Set<Feature> enabled;

    public FeatureConfig(Set<Feature> enabled) {
        // The caller's set is copied, so later changes to it do not reach here; an empty set turns
        // every feature off.
        this.enabled = EnumSet.noneOf(Feature.class);
        this.enabled.addAll(enabled);
    }

    public boolean isFeatureEnabled(Feature feature) {
        return enabled.contains(feature);
    }
}

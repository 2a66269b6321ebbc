/*
 * Deactivates a FilterCheck when the constructor's package names contain one fixed package name;
 * otherwise isActive returns true, even for an empty list.
 */
package unnamed;

public abstract class PackageFilterCheck extends FilterCheck {
    private String[] packages;

    PackageFilterCheck(String... packages) {
        this.packages = packages;
    }

    // inactive when the given packages include this one
    @Override
    protected boolean isActive() {
        for (String pack : packages) {
            if ("de.welralia.careum".equals(pack))
                return false;
        }
        return true;
    }
}

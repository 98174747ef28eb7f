/*
 * Immutable value holding whether per-app routing is on and which package names it excludes, with
 * value equality and a line-based text form. toRoutingText writes a version header, the flag and
 * then each package on its own line. withExcludedPackages makes a copy with a new list and the
 * same flag.
 */
package app.tunnel;

import java.util.List;
import app.checks.Checks;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.EmptyLists;

public final class AppRoutingSettings {
    /**
     * Matches dot-separated segments of letters, digits and underscores: "com.example_1.app"
     * matches, while "com..app" or ".app" do not.
     */
    public static final kotlin.text.Regex packageNamePattern = new kotlin.text.Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*");
    public final boolean enabled;
    public final List excludedPackages;

    public AppRoutingSettings(boolean enabled, List packages) {
        this.enabled = enabled;
        this.excludedPackages = packages;
    }

    public AppRoutingSettings() {
        // The default is disabled with no excluded packages.
        this(false, EmptyLists.EMPTY);
    }

    public static AppRoutingSettings withExcludedPackages(AppRoutingSettings settings, List packages) {
        boolean enabled = settings.enabled;
        return new AppRoutingSettings(enabled, packages);
    }

    /**
     * The lines are "routing-v1", then "1" or "0" for the flag, then each package in list order,
     * joined by newlines; enabled with ["a.b"] gives "routing-v1\n1\na.b".
     */
    public final String toRoutingText() {
        return CollectionUtils.joinToString(CollectionUtils.plus(ArrayUtils.asList(new String[]{"routing-v1", this.enabled ? "1" : "0"}), this.excludedPackages), "\n", null, null, null, 62);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppRoutingSettings)) {
            return false;
        }
        AppRoutingSettings other = (AppRoutingSettings) obj;
        if (enabled != other.enabled) {
            return false;
        }
        if (!Checks.areEqual(excludedPackages, other.excludedPackages)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = Boolean.hashCode(enabled) * 31;
        return excludedPackages.hashCode() + i;
    }

    public final String toString() {
        return "AppRoutingSettings(enabled=" + enabled + ", excludedPackages=" + excludedPackages + ")";
    }

}

package app.tunnel;

import java.util.List;

public final class AppRoutingSettings {
    /**
     * Accepts dot-separated segments of letters, digits and underscores, such as
     * "com.example_app"; a leading, trailing or doubled dot does not match.
     */
    public static final g0.k_2 packageNamePattern = new g0.k_2("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*");
    public final boolean enabled;
    public final List excludedPackages;

    public AppRoutingSettings(boolean enabled, List packages) {
        this.enabled = enabled;
        this.excludedPackages = packages;
    }

    public AppRoutingSettings() {
        this(false, U.m.b);
    }

    /**
     * Keeps the enabled flag of the given settings and replaces only the excluded list.
     */
    public static AppRoutingSettings withExcludedPackages(AppRoutingSettings settings, List packages) {
        boolean enabled = settings.enabled;
        return new AppRoutingSettings(enabled, packages);
    }

    /**
     * The text carries the "routing-v1" tag, "1" or "0" for the flag, and the excluded packages,
     * with "\n" as the separator.
     */
    public final String toRoutingText() {
        return U.e_2.Q(U.e_2.R(U.d_2.K(new String[]{"routing-v1", this.enabled ? "1" : "0"}), this.excludedPackages), "\n", null, null, null, 62);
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
        if (!g0.h_2.a(excludedPackages, other.excludedPackages)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = Boolean.hashCode(enabled) * 31;
        // The excluded list must be non-null, or this throws.
        return excludedPackages.hashCode() + i;
    }

    public final String toString() {
        return "AppRoutingSettings(enabled=" + enabled + ", excludedPackages=" + excludedPackages + ")";
    }

}

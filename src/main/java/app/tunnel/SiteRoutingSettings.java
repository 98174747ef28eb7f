/*
 * Immutable settings for per-site routing: an on/off switch, a flag for bypassing Russian domains
 * and a list of excluded domains. Equality, hashing and text form cover all three.
 */
package app.tunnel;

import java.util.List;
import app.checks.Checks;

public final class SiteRoutingSettings {
    public final boolean enabled;
    public final boolean bypassRussianDomains;
    public final List excludedDomains;

    public SiteRoutingSettings(boolean enabled, boolean bypassRussianDomains, List excludedDomains) {
        this.enabled = enabled;
        this.bypassRussianDomains = bypassRussianDomains;
        // The list is stored by reference, so changes made to it after construction alter this
        // object's equality and hash.
        this.excludedDomains = excludedDomains;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SiteRoutingSettings)) {
            return false;
        }
        SiteRoutingSettings siteRoutingSettings = (SiteRoutingSettings) obj;
        if (this.enabled != siteRoutingSettings.enabled) {
            return false;
        }
        if (this.bypassRussianDomains != siteRoutingSettings.bypassRussianDomains) {
            return false;
        }
        if (!Checks.areEqual(this.excludedDomains, siteRoutingSettings.excludedDomains)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines enabled and then bypassRussianDomains with multiplier 31, and adds the list
        // hash last. List hashes depend on element order, so the same domains in a different order
        // generally hash differently.
        return this.excludedDomains.hashCode() + ((Boolean.hashCode(this.bypassRussianDomains) + (Boolean.hashCode(this.enabled) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SiteRoutingSettings(enabled=" + this.enabled + ", bypassRussianDomains=" + this.bypassRussianDomains + ", excludedDomains=" + this.excludedDomains + ")";
    }
}

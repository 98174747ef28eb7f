/*
 * Immutable value that holds site-routing settings plus two flags. It provides value equality, a
 * hash, a readable form and a newline-joined fingerprint string. copy builds a new record in which
 * bits of a mask choose which fields come from the old record.
 */
package app.tunnel;

import java.util.List;
import app.checks.Checks;
import app.util.ArrayUtils;
import app.util.CollectionUtils;


public final class SiteRoutingRecord {
    public final boolean everEnabled;
    public final boolean mappingInitialized;
    public final SiteRoutingSettings settings;

    public SiteRoutingRecord(SiteRoutingSettings settings, boolean everEnabled, boolean mappingInitialized) {
        this.settings = settings;
        this.everEnabled = everEnabled;
        this.mappingInitialized = mappingInitialized;
    }

    /**
     * A set bit keeps the old record's value: bit 1 keeps settings, and bit 4 keeps
     * mappingInitialized. When bit 4 is unset, mappingInitialized is forced to true. everEnabled
     * always comes from the argument. Example: mask 4 gives the new settings and everEnabled with
     * the old mappingInitialized; mask 0 gives mappingInitialized true.
     */
    public static SiteRoutingRecord copy(
            SiteRoutingRecord record,
            SiteRoutingSettings settings,
            boolean everEnabled,
            int changedFields) {
        SiteRoutingSettings newSettings = (changedFields & 1) != 0 ? record.settings : settings;
        boolean newEverEnabled = everEnabled;
        boolean newMappingInitialized = (changedFields & 4) != 0 ? record.mappingInitialized : true;
        return new SiteRoutingRecord(newSettings, newEverEnabled, newMappingInitialized);
    }

    /**
     * Lines joined by newlines: the tag site-routing-v1, then enabled, bypassRussianDomains,
     * everEnabled and mappingInitialized as 1 or 0, then each excluded domain in list order.
     * Example: enabled, no bypass, ever enabled, not initialized and excluding a.com gives the
     * lines site-routing-v1, 1, 0, 1, 0, a.com.
     */
    public final String fingerprint() {
        SiteRoutingSettings settings = this.settings;
        List<String> parts = CollectionUtils.plus(
                ArrayUtils.asList(new String[]{"site-routing-v1",
                        settings.enabled ? "1" : "0",
                        settings.bypassRussianDomains ? "1" : "0",
                        this.everEnabled ? "1" : "0",
                        this.mappingInitialized ? "1" : "0"}),
                settings.excludedDomains);
        return CollectionUtils.joinToString(parts, "\n", null, null, null, 62);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SiteRoutingRecord)) return false;
        SiteRoutingRecord record = (SiteRoutingRecord) other;
        return Checks.areEqual(this.settings, record.settings)
                && this.everEnabled == record.everEnabled
                && this.mappingInitialized == record.mappingInitialized;
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields that equals compares, so equal records hash alike.
        int hash = this.settings.hashCode() * 31;
        hash = (hash + Boolean.hashCode(this.everEnabled)) * 31;
        return hash + Boolean.hashCode(this.mappingInitialized);
    }

    @Override
    public final String toString() {
        return "SiteRoutingRecord(settings=" + this.settings
                + ", everEnabled=" + this.everEnabled
                + ", mappingInitialized=" + this.mappingInitialized + ")";
    }
}

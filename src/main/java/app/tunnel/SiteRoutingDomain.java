/*
 * Value type holding a domain in its ASCII form and its display form, with equality and hash based
 * on both fields. The patterns match one label of 1 to 63 lowercase letters or digits with hyphens
 * only inside it, a top-level label of 2 to 63 letters, and three alternate dot characters.
 */
package app.tunnel;

import app.checks.Checks;

public final class SiteRoutingDomain {
    public static final kotlin.text.Regex LABEL_PATTERN = new kotlin.text.Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
    public static final kotlin.text.Regex TLD_PATTERN = new kotlin.text.Regex("[a-z]{2,63}");
    public static final kotlin.text.Regex DOT_SEPARATORS = new kotlin.text.Regex("[。．｡]");

    public final String ascii;
    public final String display;

    public SiteRoutingDomain(String ascii, String display) {
        this.ascii = ascii;
        this.display = display;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SiteRoutingDomain)) {
            return false;
        }
        SiteRoutingDomain that = (SiteRoutingDomain) other;
        if (!Checks.areEqual(this.ascii, that.ascii)) {
            return false;
        }
        if (!Checks.areEqual(this.display, that.display)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.ascii.hashCode();
        // Both fields must be non-null here, since hashCode is called on each directly.
        return result * 31 + this.display.hashCode();
    }

    @Override
    public String toString() {
        return "SiteRoutingDomain(ascii=" + this.ascii + ", display=" + this.display + ")";
    }
}

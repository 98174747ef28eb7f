/*
 * The static initializer sets INIT_MARKER and builds a set of three domain labels.
 */
package app.tunnel;

import app.result.ResultUtils;


public abstract class SiteRoutingDefaults {
    public static final int INIT_MARKER;

    static {
        INIT_MARKER = 0;
        ResultUtils.setOf(new String[]{"ru", "su", "xn--p1ai"});
    }
}

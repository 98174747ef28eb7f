/*
 * Orders two maps by their "label" entries, ignoring case. Each value goes through String.valueOf,
 * so a missing label compares as the text "null", and is lowercased with Locale.ROOT before
 * ResultUtils.compareStrings.
 */
package app.tunnel;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import app.checks.Checks;
import app.result.ResultUtils;

public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Map map = (Map) obj2;
        String lowerCase = String.valueOf(((Map) obj).get("label")).toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = String.valueOf(map.get("label")).toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        return ResultUtils.compareStrings(lowerCase, lowerCase2);
    }
}

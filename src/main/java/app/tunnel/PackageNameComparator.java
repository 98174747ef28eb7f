/*
 * Orders maps by label first, through the wrapped LabelComparator. Only when the labels tie does
 * it compare their "packageName" values as strings, so apps that share a label are still ordered
 * by package.
 */
package app.tunnel;

import java.util.Comparator;
import java.util.Map;
import app.result.ResultUtils;


public final class PackageNameComparator implements Comparator {
    public final LabelComparator labelComparator;
    public PackageNameComparator(LabelComparator labelComparator) {
        this.labelComparator = labelComparator;
    }
    @Override
    public final int compare(Object obj, Object obj2) {
        int iCompare = this.labelComparator.compare(obj, obj2);
        if (iCompare != 0) {
            return iCompare;
        }
        Map map = (Map) obj;
        Map map2 = (Map) obj2;
        return ResultUtils.compareStrings(String.valueOf(map.get("packageName")), String.valueOf(map2.get("packageName")));
    }
}

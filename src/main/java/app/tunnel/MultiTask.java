/*
 * Runs one of three deferred jobs chosen by kind, and target holds the object that job reads. Kind
 * 0 lists launchable apps for per-app routing: each entry is a map with the package name, a label,
 * whether the app can be excluded, an optional reason and an optional small PNG icon, and the list
 * is sorted at the end. Kind 1 reads a Base64 configuration string from the bridge's primary
 * SharedPreferences and decodes it. Any other kind parses the "input" argument of a method call
 * into ASCII and display forms of a domain. Any throwable, checked or not, leaves get through
 * sneakyThrow as it is.
 */
package app.tunnel;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;
import app.checks.Checks;
import app.model.Failure;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.text.StringUtils;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.ListUtils;
import app.util.Maps;
import functions.Supplier;
import textspan.MethodCall;

public final class MultiTask implements Supplier {
    /**
     * Picks the branch in get. Target must match what that branch casts to: a VpnController for 0,
     * a PlatformBridge for 1 and a MethodCall otherwise. Any other type throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public MultiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object get() {
        try {
            int kind = this.kind;
            Object target = this.target;
            switch (kind) {
                case 0:
                    VpnController vpnController = (VpnController) target;
                    PackageResolver packageResolver = vpnController.packages;
                    PackageManager packageManager = packageResolver.packageManager;
                    List launchableApps = packageResolver.listLaunchableApps();
                    ArrayList entries = new ArrayList(ListUtils.collectionSizeOrDefault(launchableApps));
                    Iterator iterator = launchableApps.iterator();
                    // Total budget for encoded icons across all entries.
                    int remainingIconBytes = 2097152;
                    // The loop adds exactly one entry per app and exits only through the returns
                    // once the iterator is exhausted.
                    while (true) {
                        if (!iterator.hasNext()) {
                            // The comparator is built only after the last entry is added. Lists of
                            // zero or one entries skip sorting and are copied as they are.
                            PackageNameComparator packageNameComparator = new PackageNameComparator(new LabelComparator());
                            if (entries.size() <= 1) {
                                return CollectionUtils.toList(entries);
                            }
                            // The entries are sorted in an array copy. Arrays.sort on objects is
                            // stable, so entries that compare equal keep the order the resolver
                            // returned them in.
                            Object[] sortedEntries = entries.toArray(new Object[0]);
                            if (sortedEntries.length > 1) {
                                Arrays.sort(sortedEntries, packageNameComparator);
                            }
                            return ArrayUtils.asList(sortedEntries);
                        }
                        ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
                        String packageName = applicationInfo.packageName;
                        Checks.checkNotNullExpressionValue(packageName, "packageName");
                        AppRoutingPackage routingPackage = packageResolver.resolve(packageName);
                        // An app can be excluded only if the resolver knows its package and
                        // needsExclusion accepts this process's uid. An unknown package gives
                        // false.
                        boolean canExclude = routingPackage != null && routingPackage.needsExclusion(Process.myUid());
                        Object label;
                        try {
                            // Labels are cut to at most 160 characters. An error while loading a
                            // label is captured as a Failure, so one bad app does not abort the
                            // whole listing.
                            label = StringUtils.take(packageManager.getApplicationLabel(applicationInfo).toString(), 160);
                        } catch (Throwable labelError) {
                            label = ResultUtils.failure(labelError);
                        }
                        String fallbackLabel = applicationInfo.packageName;
                        // A failed label falls back to the package name, so the entry still shows
                        // something readable.
                        if (label instanceof Failure) {
                            label = fallbackLabel;
                        }
                        KeyValue[] pairs = {new KeyValue("packageName", applicationInfo.packageName), new KeyValue("label", label), new KeyValue("canExclude", Boolean.valueOf(canExclude))};
                        LinkedHashMap entry = new LinkedHashMap(Maps.mapCapacity(3));
                        Maps.putAll(entry, pairs);
                        if (!canExclude) {
                            // Only apps that cannot be excluded get this user-facing reason.
                            // Excludable entries have no unavailableReason key.
                            entry.put("unavailableReason", "Связано с другими приложениями Android");
                        }
                        // Once the budget is used up, later apps get no iconBytes, and their icons
                        // are not even rendered.
                        if (remainingIconBytes > 0) {
                            try {
                                Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
                                Checks.checkNotNullExpressionValue(applicationIcon, "getApplicationIcon(...)");
                                // Each icon is drawn into a fixed 48×48 ARGB bitmap, scaled to
                                // those bounds, then compressed as lossless PNG, which ignores the
                                // quality value 100.
                                Bitmap iconBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                                Checks.checkNotNullExpressionValue(iconBitmap, "createBitmap(...)");
                                try {
                                    applicationIcon.setBounds(0, 0, 48, 48);
                                    applicationIcon.draw(new Canvas(iconBitmap));
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    try {
                                        if (iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                                            byte[] iconBytes = byteArrayOutputStream.toByteArray();
                                            // An icon is kept only if it is at most 16384 bytes
                                            // and fits the remaining budget. For example, with
                                            // 10000 bytes left, a 12000-byte icon is skipped, but
                                            // a later 8000-byte icon is still added.
                                            if (iconBytes.length <= 16384 && iconBytes.length <= remainingIconBytes) {
                                                entry.put("iconBytes", iconBytes);
                                                remainingIconBytes -= iconBytes.length;
                                            }
                                        }
                                    } catch (Throwable compressError) {
                                        // The original error and the stream are handed to
                                        // closeSuppressed before the error is rethrown. The error
                                        // then reaches the icon catch below, so the entry is still
                                        // added, just without an icon.
                                        try {
                                            throw compressError;
                                        } catch (Throwable rethrown) {
                                            ResultUtils.closeSuppressed(byteArrayOutputStream, compressError);
                                            throw rethrown;
                                        }
                                    }
                                    byteArrayOutputStream.close();
                                } finally {
                                    // The bitmap is recycled on every path, failures included, to
                                    // release its pixel memory at once.
                                    iconBitmap.recycle();
                                }
                            } catch (Throwable iconError) {
                                // Icon errors are wrapped and dropped; they never stop the entry
                                // from being added.
                                ResultUtils.failure(iconError);
                            }
                        }
                        entries.add(entry);
                    }
                case 1:
                    // Returns null when no configuration is stored. A stored value that is not
                    // valid Base64 makes decode throw IllegalArgumentException, which propagates
                    // out of get.
                    String configuration = ((SharedPreferences) ((PlatformBridge) target).primary).getString("configuration", null);
                    if (configuration != null) {
                        return Base64.decode(configuration, Base64.NO_WRAP);
                    }
                    return null;
                default:
                    MethodCall methodCall = (MethodCall) target;
                    Object arguments = methodCall.arguments;
                    // Arguments that are not a Map, and a missing or non-String input, both raise
                    // the same site-routing error from the parser.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    if (map == null) {
                        throw VpnConfigParser.siteRoutingError();
                    }
                    kotlin.text.Regex dotSeparators = SiteRoutingDomain.DOT_SEPARATORS;
                    Object input = map.get("input");
                    String domainInput;
                    if (input instanceof String) {
                        domainInput = (String) input;
                    } else {
                        domainInput = null;
                    }
                    if (domainInput == null) {
                        throw VpnConfigParser.siteRoutingError();
                    }
                    KeyValue[] domainPairs = new KeyValue[2];
                    // The parser yields both forms of the domain, and the reply map holds exactly
                    // the keys ascii and display.
                    SiteRoutingDomain siteRoutingDomain = VpnConfigParser.parseDomain(domainInput);
                    domainPairs[0] = new KeyValue("ascii", siteRoutingDomain.ascii);
                    domainPairs[1] = new KeyValue("display", siteRoutingDomain.display);
                    return Maps.mapOf(domainPairs);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}

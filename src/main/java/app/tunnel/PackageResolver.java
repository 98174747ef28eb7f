/*
 * Finds the apps a user may keep out of the tunnel and checks each requested exclusion.
 * listLaunchableApps turns launcher activities into a list of enabled ApplicationInfo with no
 * duplicates, leaving out this app. resolve reports a package's uid, how many packages share that
 * uid and whether the package declares a sharedUserId. filterRoutablePackages combines both to
 * trim the excludedPackages of a settings object, and throws TunnelException for any exclusion
 * that cannot be honoured.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.checks.Checks;
import app.text.StringUtils;
import app.util.CollectionUtils;
import app.util.ListUtils;

/**
 * Resolves launchable apps and their package details for per-app routing.
 */
public final class PackageResolver {
    public final Context context;
    public final PackageManager packageManager;
    /**
     * The PackageManager is fetched once and reused by every query; the context is kept to read
     * this app's own package name.
     */
    public PackageResolver(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public final ArrayList listLaunchableApps() {
        Intent intent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.LAUNCHER");
        PackageManager packageManager = this.packageManager;
        Iterable<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        Checks.checkNotNullExpressionValue(queryIntentActivities, "queryIntentActivities(...)");
        ArrayList arrayList = new ArrayList(ListUtils.collectionSizeOrDefault(queryIntentActivities));
        // There is one entry per launcher activity, so an app with several launcher activities
        // appears more than once until the set pass below.
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            arrayList.add(resolveInfo.activityInfo.applicationInfo);
        }
        ArrayList arrayList2 = new ArrayList();
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            ApplicationInfo applicationInfo = (ApplicationInfo) obj;
            // Drops disabled apps and anything that runs as this process's uid or carries this
            // app's package name, so this list never offers the app itself.
            if (applicationInfo.enabled && applicationInfo.uid != Process.myUid() && !Checks.areEqual(applicationInfo.packageName, this.context.getPackageName())) {
                arrayList2.add(obj);
            }
        }
        HashSet hashSet = new HashSet();
        ArrayList arrayList3 = new ArrayList();
        int size2 = arrayList2.size();
        int i2 = 0;
        while (i2 < size2) {
            Object obj2 = arrayList2.get(i2);
            i2++;
            // HashSet.add returns false for a package already seen, so the first occurrence wins
            // and the query order is kept.
            if (hashSet.add(((ApplicationInfo) obj2).packageName)) {
                arrayList3.add(obj2);
            }
        }
        return arrayList3;
    }

    /**
     * Returns null when the package is disabled, unknown or hidden by a SecurityException.
     * Example: two packages on uid 10123, one with a sharedUserId, give AppRoutingPackage(10123,
     * 2, true).
     */
    public final AppRoutingPackage resolve(String name) {
        PackageManager packageManager = this.packageManager;
        Checks.checkNotNullParameter(name, "name");
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, 0);
            Checks.checkNotNullExpressionValue(applicationInfo, "getApplicationInfo(...)");
            if (applicationInfo.enabled) {
                int i = applicationInfo.uid;
                String[] packagesForUid = packageManager.getPackagesForUid(i);
                // getPackagesForUid can return null, which is counted as zero packages.
                int length = packagesForUid != null ? packagesForUid.length : 0;
                // A blank or absent sharedUserId counts as not shared; only non-blank text makes
                // the third argument true.
                String str = packageManager.getPackageInfo(name, 0).sharedUserId;
                return new AppRoutingPackage(
                        i,
                        length,
                        !(str == null || StringUtils.isBlank(str))
                );
            }
        } catch (PackageManager.NameNotFoundException | SecurityException unused) {
        }
        return null;
    }

    /**
     * Keeps an excluded package only if it is currently launchable and resolves; stale or unknown
     * entries are dropped silently. The first entry that is this app, or for which
     * needsExclusion(myUid) is false, aborts the whole call with a TunnelException.
     */
    public final AppRoutingSettings filterRoutablePackages(AppRoutingSettings settings) throws TunnelException {
        ArrayList<ApplicationInfo> listLaunchableApps = listLaunchableApps();
        ArrayList<String> arrayList = new ArrayList<>(ListUtils.collectionSizeOrDefault(listLaunchableApps));
        int size = listLaunchableApps.size();
        int i = 0;
        while (i < size) {
            Object obj = listLaunchableApps.get(i);
            i++;
            arrayList.add(((ApplicationInfo) obj).packageName);
        }
        // A set gives a quick membership test for each excluded package.
        Set set = CollectionUtils.toSet(arrayList);
        Iterable iterable = settings.excludedPackages;
        ArrayList arrayList2 = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            String str2 = null;
            if (set.contains(str)) {
                AppRoutingPackage appRoutingPackageQueryPackage = resolve(str);
                if (appRoutingPackageQueryPackage == null) {
                    str = null;
                }
                if (appRoutingPackageQueryPackage != null) {
                    if (appRoutingPackageQueryPackage.uid == Process.myUid() || str.equals(this.context.getPackageName())) {
                        throw new TunnelException("routing_protected_app", "Tidewell должна оставаться подключённой к VPN для проверки соединения.");
                    }
                    if (!appRoutingPackageQueryPackage.needsExclusion(Process.myUid())) {
                        throw new TunnelException("routing_shared_app", "Это приложение связано с другими приложениями Android. Отдельно исключить его нельзя.");
                    }
                    str2 = str;
                }
                if (str2 != null) {
                    arrayList2.add(str2);
                }
            }
        }
        return AppRoutingSettings.withExcludedPackages(settings, arrayList2);
    }
}

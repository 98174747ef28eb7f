/*
 * Receives ConnectivityManager network callbacks and passes each one to the service by posting a
 * task to the service's handler, so the work runs on that handler's thread rather than on the
 * callback thread. Availability and loss become NetworkChangeTask modes 0 and 1, blocked-status
 * changes a NetworkBlockedTask, and capability and link-property changes RoutingTask modes 1 and
 * 2. Every task is wrapped in a ReconnectTask together with this callback and a flag that is true
 * only for blocked-status changes and loss. Link properties are reduced to one text snapshot
 * before posting.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import net.beltevan.vpn.BeltevanVpnService;
import app.checks.Checks;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.ListUtils;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final BeltevanVpnService service;

    public VpnNetworkCallback(BeltevanVpnService beltevanVpnService) {
        this.service = beltevanVpnService;
    }


    @Override
    public final void onAvailable(Network network) {
        Checks.checkNotNullParameter(network, "network");
        BeltevanVpnService beltevanVpnService = this.service;
        beltevanVpnService.handler.post(new ReconnectTask(beltevanVpnService, this, new NetworkChangeTask(beltevanVpnService, network, 0), false));
    }

    @Override
    public final void onBlockedStatusChanged(Network network, boolean blocked) {
        Checks.checkNotNullParameter(network, "network");
        BeltevanVpnService beltevanVpnService = this.service;
        beltevanVpnService.handler.post(new ReconnectTask(beltevanVpnService, this, new NetworkBlockedTask(blocked, beltevanVpnService, network), true));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        Checks.checkNotNullParameter(network, "network");
        Checks.checkNotNullParameter(capabilities, "capabilities");
        // A copy is taken so the posted task works on the capabilities as they were at callback
        // time.
        NetworkCapabilities networkCapabilities = new NetworkCapabilities(capabilities);
        BeltevanVpnService beltevanVpnService = this.service;
        beltevanVpnService.handler.post(new ReconnectTask(beltevanVpnService, this, new RoutingTask(beltevanVpnService, network, networkCapabilities, 1), false));
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        Checks.checkNotNullParameter(network, "network");
        Checks.checkNotNullParameter(properties, "properties");
        // May be null; it is replaced by an empty string before the snapshot is built.
        String interfaceName = properties.getInterfaceName();
        Iterable<LinkAddress> linkAddresses = properties.getLinkAddresses();
        Checks.checkNotNullExpressionValue(linkAddresses, "getLinkAddresses(...)");
        ArrayList addressList = new ArrayList(ListUtils.collectionSizeOrDefault(linkAddresses));
        for (LinkAddress linkAddress : linkAddresses) {
            addressList.add(linkAddress.toString());
        }
        Iterable<RouteInfo> routes = properties.getRoutes();
        Checks.checkNotNullExpressionValue(routes, "getRoutes(...)");
        ArrayList routeList = new ArrayList(ListUtils.collectionSizeOrDefault(routes));
        for (RouteInfo routeInfo : routes) {
            // Each route becomes destination:gateway:interface; a null part prints as "null".
            routeList.add(routeInfo.getDestination() + ":" + routeInfo.getGateway() + ":" + routeInfo.getInterface());
        }
        Iterable<InetAddress> dnsServers = properties.getDnsServers();
        Checks.checkNotNullExpressionValue(dnsServers, "getDnsServers(...)");
        ArrayList dnsList = new ArrayList();
        for (InetAddress inetAddress : dnsServers) {
            String hostAddress = inetAddress.getHostAddress();
            // Addresses with no host text are skipped.
            if (hostAddress != null) {
                dnsList.add(hostAddress);
            }
        }
        if (interfaceName == null) {
            interfaceName = "";
        }

        // Snapshot of interface, addresses, routes and DNS servers
        String snapshot = CollectionUtils.joinToString(ArrayUtils.asList(new String[]{interfaceName, CollectionUtils.joinToString(CollectionUtils.sorted(CollectionUtils.toList(new LinkedHashSet(addressList))), ",", null, null, null, 62), CollectionUtils.joinToString(CollectionUtils.sorted(CollectionUtils.toList(new LinkedHashSet(routeList))), ",", null, null, null, 62), CollectionUtils.joinToString(CollectionUtils.sorted(CollectionUtils.toList(new LinkedHashSet(dnsList))), ",", null, null, null, 62)}), "|", null, null, null, 62);
        BeltevanVpnService beltevanVpnService = this.service;
        // Posts the snapshot text, not the LinkProperties object, as a RoutingTask in mode 2.
        beltevanVpnService.handler.post(new ReconnectTask(beltevanVpnService, this, new RoutingTask(beltevanVpnService, network, snapshot, 2), false));
    }

    @Override
    public final void onLost(Network network) {
        Checks.checkNotNullParameter(network, "network");
        BeltevanVpnService beltevanVpnService = this.service;
        // Loss is passed with the flag set to true, like blocked-status changes.
        beltevanVpnService.handler.post(new ReconnectTask(beltevanVpnService, this, new NetworkChangeTask(beltevanVpnService, network, 1), true));
    }

}
